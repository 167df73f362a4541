package com.tencent.wns.client.log;

import android.util.Log;

/**
 * Log of the client side (the app process).
 */
public class WnsClientLog {

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
