/*
 * Sends notifications from the WNS service on two paths. Events go as Android Messages through a
 * Messenger that is stored with setMessenger. Push data goes out as broadcasts on an action
 * derived from the package name. sendEvent reports whether delivery happened, and it returns false
 * when no messenger is set or when sending throws RemoteException.
 */
package com.tencent.wns.service;

import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import ralraro.log.Logger;

import com.tencent.base.Global;
import com.tencent.wns.client.data.PushData;

import java.io.Serializable;

/**
 * 用于WnsService发出通知
 * 
 */
public class WnsNotify {

	/**
	 * Computed once when the class loads, using the package name that Global reports at that time.
	 */
	public static final String pushAction = String.format("wns.push.to.%s", Global.getPackageName());

	/**
	 * Null until setMessenger is called from this package. Until then, every sendEvent logs the
	 * event and returns false.
	 */
	private static Messenger messenger = null;

	public static final boolean sendEvent(int eventId) {
		return sendEvent(eventId, 0, null);
	}

	public static final boolean sendEvent(int eventId, int numExtra) {
		return sendEvent(eventId, numExtra, null);
	}

	public static final boolean sendEvent(int eventId, int numExtra, Object objExtra) {
		return sendEvent(eventId, numExtra, objExtra, null);
	}

	/**
	 * objExtra is matched in this order: String goes to "event.extra", Integer goes to arg2, Long
	 * goes to a long "event.extra", and any other Serializable goes to a serializable
	 * "event.extra". String, Integer and Long are all Serializable, so they must be tested before
	 * that last case. Any other type is dropped. Example: sendEvent(4, pid) sends what=4, arg1=pid
	 * and arg2=0.
	 */
	public static boolean sendEvent(int eventId, int numExtra, Object objExtra, String strExtra) {
		// Read once into a local, so the null check and the send both use the same messenger.
		Messenger m = getMessenger();
		if (m != null) {
			Message msg = Message.obtain();

			msg.what = eventId;
			msg.arg1 = numExtra;

			if (objExtra != null) {
				if (objExtra instanceof String) {
					msg.getData().putString("event.extra", objExtra.toString());
				} else if (objExtra instanceof Integer) {
					msg.arg2 = (Integer) objExtra;
				} else if (objExtra instanceof Long) {
					msg.getData().putLong("event.extra", (Long) objExtra);
				} else if (objExtra instanceof Serializable) {
					msg.getData().putSerializable("event.extra", (Serializable) objExtra);
				}
			}

			if (strExtra != null) {
				msg.getData().putString("event.extra2", strExtra);
			}

			// Returns true only when send completes. A RemoteException is logged and falls through
			// to return false.
			try {
				m.send(msg);
				return true;
			} catch (RemoteException e) {
				Logger.infoWithException("WnsNotify", "sendEvent failed", e);
			}
		} else {
			Logger.info("WnsNotify", "sendEvent messenger is null , event=" + eventId + ",arg1=" + numExtra + "obj=" + objExtra + ",ext="
					+ strExtra);
		}

		return false;
	}

	/**
	 * PushData.toIntent fills the intent's extras before it is broadcast.
	 */
	public static void broadcastPushData(PushData pushData[]) {
		Intent intent = new Intent(pushAction);
		PushData.toIntent(intent, pushData);
		Global.sendBroadcast(intent);
	}

	/**
	 * Marks the broadcast as push.type 3, sends the command as push.data, and carries the direct
	 * flag as push.expired.
	 */
	public static void broadcastExpiredPush(String cmd, boolean direct) {
		Intent intent = new Intent(pushAction);
		intent.putExtra("push.type", 3);
		intent.putExtra("push.data", cmd);
		intent.putExtra("push.expired", direct);
		Global.sendBroadcast(intent);
	}

	static void setMessenger(Messenger m) {
		messenger = m;
	}

	public static Messenger getMessenger() {
		return messenger;
	}
}
