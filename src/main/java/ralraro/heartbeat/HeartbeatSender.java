/*
 * Builds a heartbeat request for the servant's user, attaches a callback, and hands the request to
 * the shared PushDispatcher, returning whether the dispatch was accepted. The callback applies a
 * returned config through ConfigManager, logs errors and ignores push data.
 */
package ralraro.heartbeat;

import android.os.Handler;

import com.tencent.wns.client.data.WnsError;

import ralraro.account.BizServant;
import ralraro.config.ConfigManager;
import ralraro.config.NetworkType;
import ralraro.dispatch.PushDispatcher;
import ralraro.log.Logger;
import ralraro.packet.ConfigInfoRsp;
import ralraro.request.HeartBeatRequest;
import ralraro.request.RequestCallback;

/**
 * Sends a heartbeat for a servant; tag is the config scene (6 = entering background).
 */
public class HeartbeatSender {

	private static final String TAG = "HeartbeatSender";
	private static final HeartbeatSender instance = new HeartbeatSender();

	public static HeartbeatSender getInstance() {
		return instance;
	}

	/**
	 * A config returned with the heartbeat (result 548) is taken on the handler's thread.
	 */
	public boolean send(byte tag, final Handler handler, BizServant servant) {
		// The fourth argument is 1 only for tag 6 and 0 otherwise, and the tag itself is also
		// passed last. The network type is always sent as Unknown.
		HeartBeatRequest req = new HeartBeatRequest(servant.getUserId(), (byte) 4,
				NetworkType.Unknown.value(), tag == 6 ? (byte) 1 : (byte) 0, false, tag);
		req.setCallback(new RequestCallback() {
			public void onResponse(long id, int resultCode, final Object data, boolean mergeAck) {
				if (resultCode == WnsError.CONFIG_UPDATE) {
					handler.post(new Runnable() {
						public void run() {
							ConfigManager.getInstance().update((ConfigInfoRsp) data);
						}
					});
				}
			}

			public void onError(long id, int errCode, String errMsg) {
				Logger.warn(TAG, "heartbeat failed, code=" + errCode + ", msg=" + errMsg);
			}

			// Push data that arrives for a heartbeat is dropped.
			public void onPushData(long id, boolean hasNext, byte[] data) {
			}
		});
		return PushDispatcher.getInstance().dispatch(req);
	}
}
