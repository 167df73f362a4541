package com.tencent.wns.data;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encodes the uin that UpStreamPacker puts in a request; off unless enabled.
 */
public class UinEncoder {

	private static final UinEncoder instance = new UinEncoder();

	private volatile boolean enabled = false;

	public static UinEncoder getInstance() {
		return instance;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Base64 of the UTF-8 bytes, e.g. "123" gives "MTIz".
	 */
	public String encode(String uin) {
		return Base64.encodeToString(uin.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}
}
