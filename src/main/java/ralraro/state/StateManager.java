package ralraro.state;

import com.tencent.wns.service.WnsNotify;

import ralraro.config.NetworkType;
import ralraro.dispatch.PushDispatcher;
import ralraro.log.Logger;
import ralraro.request.HandShakeRequest;
import ralraro.request.RequestCallback;
import ralraro.speedtest.IpSpeedTest;

/**
 * The connection's state: 0 disconnected, 1 connecting (handshake sent), 2 connected. Every change
 * goes to the client as event 6 (arg1 old state, arg2 new state).
 */
public class StateManager {

	private static final String TAG = "StateManager";
	private static final StateManager instance = new StateManager();

	private int state = 0;
	/** Seq of the handshake whose result counts; 0 when none is pending. */
	private int handshakeSeq = 0;

	public static StateManager getInstance() {
		return instance;
	}

	public synchronized int getState() {
		return state;
	}

	/**
	 * Drops the connection. A handshake still pending no longer changes the state.
	 */
	public void clearState() {
		synchronized (this) {
			handshakeSeq = 0;
		}
		PushDispatcher.getInstance().disconnect();
		setState(0);
	}

	/**
	 * Connects and sends a handshake: state 1 now, 2 when it is answered, 0 when it fails.
	 */
	public void resetState() {
		final HandShakeRequest req = new HandShakeRequest(0, false, null, (byte) 4,
				NetworkType.Unknown.value(), (byte) 0);
		req.setCallback(new RequestCallback() {
			public void onResponse(long id, int resultCode, Object data, boolean mergeAck) {
				if (finishHandshake(req.getSeqNo())) {
					setState(2);
					IpSpeedTest.getInstance().startTest(id, (byte) 1);
				}
			}

			public void onError(long id, int errCode, String errMsg) {
				if (finishHandshake(req.getSeqNo()))
					setState(0);
			}

			public void onPushData(long id, boolean hasNext, byte[] data) {
			}
		});

		synchronized (this) {
			handshakeSeq = req.getSeqNo();
		}
		setState(1);
		if (!PushDispatcher.getInstance().connect()) {
			Logger.warn(TAG, "connect failed");
			if (finishHandshake(req.getSeqNo()))
				setState(0);
			return;
		}
		PushDispatcher.getInstance().dispatch(req);
	}

	private synchronized boolean finishHandshake(int seq) {
		if (seq != handshakeSeq)
			return false;
		handshakeSeq = 0;
		return true;
	}

	private void setState(int newState) {
		int old;
		synchronized (this) {
			old = state;
			state = newState;
		}
		if (old != newState) {
			Logger.info(TAG, "state " + old + " -> " + newState);
			WnsNotify.sendEvent(6, old, Integer.valueOf(newState));
		}
	}
}
