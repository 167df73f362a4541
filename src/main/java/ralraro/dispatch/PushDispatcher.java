package ralraro.dispatch;

import android.text.TextUtils;

import com.tencent.base.Global;
import com.tencent.wns.client.data.WnsError;
import com.tencent.wns.service.WakeLockManager;

import ralraro.account.AccountState;
import ralraro.data.ReportItem;
import ralraro.log.Logger;
import ralraro.packet.PushMessage;
import ralraro.push.PushManager;
import ralraro.request.BasePacket;
import ralraro.request.BaseRequest;
import ralraro.request.BindUidRequest;
import ralraro.request.GetTestSpeedIpListRequest;
import ralraro.request.LogReportRequest;
import ralraro.request.PushResponseAck;
import ralraro.request.RequestCallback;
import ralraro.request.TransferRequest;
import ralraro.session.SessionManager;
import ralraro.speedtest.IpSpeedTest;
import ralraro.state.StateManager;
import ralraro.util.ByteUtil;
import ralraro.wup.WupCodec;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Sends requests over one TCP connection to the server and matches each reply frame to its request
 * by seq; a frame that answers no request is a server push. Replies, failures and pushes are handled
 * one at a time on a single delivery thread.
 */
public class PushDispatcher {

	private static final String TAG = "PushDispatcher";
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int DEFAULT_TIMEOUT = 60000;

	private static final PushDispatcher instance = new PushDispatcher();

	private final ConcurrentHashMap<Integer, BaseRequest> pending = new ConcurrentHashMap<Integer, BaseRequest>();
	private final ScheduledExecutorService delivery = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "Wns.Dispatch");
		t.setDaemon(true);
		return t;
	});

	private volatile String serverAddress;
	private Socket socket;
	private OutputStream out;

	public static PushDispatcher getInstance() {
		return instance;
	}

	/**
	 * The server as "host:port"; used by the next connect.
	 */
	public void setServerAddress(String hostPort) {
		Logger.info(TAG, "server address = " + hostPort);
		serverAddress = hostPort;
	}

	/**
	 * Connects when not connected; false when there is no server address or connecting fails.
	 */
	public synchronized boolean connect() {
		if (socket != null)
			return true;
		String address = serverAddress;
		if (TextUtils.isEmpty(address)) {
			Logger.error(TAG, "no server address");
			return false;
		}
		try {
			int colon = address.lastIndexOf(':');
			Socket s = new Socket();
			s.connect(new InetSocketAddress(address.substring(0, colon),
					Integer.parseInt(address.substring(colon + 1))), CONNECT_TIMEOUT);
			socket = s;
			out = s.getOutputStream();
			Thread reader = new Thread(() -> readLoop(s), "Wns.Reader");
			reader.setDaemon(true);
			reader.start();
			Logger.info(TAG, "connected to " + address);
			return true;
		} catch (Exception e) {
			Logger.errorWithException(TAG, "connect to " + address + " failed", e);
			return false;
		}
	}

	/**
	 * Closes the connection; requests still waiting for a reply fail with 516.
	 */
	public void disconnect() {
		synchronized (this) {
			if (socket == null)
				return;
			close();
		}
		failAll(WnsError.NETWORK_ERROR);
	}

	/**
	 * Sends a request. Its callback hears of the reply, or of a failure: 526 when it cannot be
	 * encoded, 516 without a connection, 515 when no reply comes within its timeout. False only for
	 * a null request.
	 */
	public boolean dispatch(final BaseRequest req) {
		if (req == null)
			return false;
		byte[] frame = req.encode();
		if (frame == null) {
			fail(req, WnsError.DECODE_FAIL);
			return true;
		}
		final int seq = req.getSeqNo();
		if (req.isNeedResponse()) {
			pending.put(seq, req);
			int timeout = req.getTimeout() > 0 ? req.getTimeout() : DEFAULT_TIMEOUT;
			delivery.schedule(logged(() -> {
				if (pending.remove(seq, req))
					req.onError(WnsError.TIMEOUT, WnsError.getErrorMessage(WnsError.TIMEOUT));
			}), timeout, TimeUnit.MILLISECONDS);
		}
		if (!write(frame) && (!req.isNeedResponse() || pending.remove(seq, req)))
			fail(req, WnsError.NETWORK_ERROR);
		return true;
	}

	/**
	 * Removes the requests waiting with this command, without calling them back; returns how many.
	 */
	public int cancel(String command) {
		int count = 0;
		for (Map.Entry<Integer, BaseRequest> e : pending.entrySet()) {
			if (TextUtils.equals(command, e.getValue().getCommand()) && pending.remove(e.getKey(), e.getValue()))
				count++;
		}
		return count;
	}

	public void transfer(long uin, byte[] data, String cmd, boolean tlv, boolean compress, int retry,
			int timeout, byte priority, RequestCallback cb, byte[] token) {
		TransferRequest req = new TransferRequest(uin, cmd, data, token);
		req.setTimeout(timeout);
		req.setPriority(priority);
		req.setCompress(compress);
		req.setCallback(cb);
		dispatch(req);
	}

	public void sendAck(long uin, PushResponseAck.AckInfo ack, String pushMsgId) {
		dispatch(new PushResponseAck(uin, ack, pushMsgId, true));
	}

	/**
	 * Starts a handshake unless connected or connecting.
	 */
	public void openSession(long uin) {
		if (StateManager.getInstance().getState() == 0)
			StateManager.getInstance().resetState();
	}

	public boolean isSessionOpen() {
		return StateManager.getInstance().getState() == 2;
	}

	/**
	 * Tells the server first (unbinding the bound uid) when asked, then forgets the session and
	 * drops the connection.
	 */
	public void logoutSession(long uin, boolean tellServer, boolean clear) {
		if (tellServer && !TextUtils.isEmpty(AccountState.uid))
			dispatch(new BindUidRequest(uin, AccountState.uid, "wnscloud.unbind"));
		if (clear)
			SessionManager.clear();
		AccountState.uid = "";
		AccountState.token = "";
		StateManager.getInstance().clearState();
	}

	public void requestTestIpList(final long id, final byte actType) {
		GetTestSpeedIpListRequest req = new GetTestSpeedIpListRequest(id, actType);
		req.setCallback(new RequestCallback() {
			public void onResponse(long uin, int resultCode, Object data, boolean mergeAck) {
				IpSpeedTest.getInstance().runSpeedTest(id, actType, (ArrayList) data);
			}

			public void onError(long uin, int errCode, String errMsg) {
				IpSpeedTest.getInstance().setState(IpSpeedTest.TestState.NotDone);
			}

			public void onPushData(long uin, boolean hasNext, byte[] data) {
			}
		});
		dispatch(req);
	}

	/**
	 * Sends the speed-test results; the test counts as done when any address answered.
	 */
	public void reportTestResult(long id, ArrayList items) {
		dispatch(new LogReportRequest(id, WupCodec.encode(items), false, false));
		boolean reached = false;
		for (Object item : items) {
			if (((ReportItem) item).resultCode > 0)
				reached = true;
		}
		IpSpeedTest.getInstance().setState(reached ? IpSpeedTest.TestState.Done : IpSpeedTest.TestState.NotDone);
	}

	private boolean write(byte[] frame) {
		Socket s;
		synchronized (this) {
			if (!connect())
				return false;
			s = socket;
			try {
				out.write(frame);
				out.flush();
				return true;
			} catch (IOException e) {
				Logger.errorWithException(TAG, "write failed", e);
			}
		}
		connectionLost(s);
		return false;
	}

	/**
	 * Reads whole frames (bytes 4..7 give the total length) until the socket closes.
	 */
	private void readLoop(Socket s) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] prefix = new byte[8];
			while (true) {
				in.readFully(prefix);
				int total = ByteUtil.readInt(prefix, 4);
				if (total < prefix.length)
					throw new IOException("bad frame length " + total);
				byte[] frame = new byte[total];
				System.arraycopy(prefix, 0, frame, 0, prefix.length);
				in.readFully(frame, prefix.length, total - prefix.length);
				onFrame(frame);
			}
		} catch (IOException e) {
			Logger.info(TAG, "reader ends: " + e);
		}
		connectionLost(s);
	}

	private void onFrame(byte[] frame) {
		BasePacket packet = BasePacket.unpack(frame);
		if (packet == null) {
			Logger.error(TAG, "malformed frame dropped");
			return;
		}
		final PushMessage msg = BaseRequest.decodeReply(packet);
		final BaseRequest req = pending.remove(packet.seq);
		if (req != null) {
			delivery.execute(logged(() -> req.onReply(msg)));
			return;
		}
		delivery.execute(logged(() -> {
			int lock = WakeLockManager.getInstance().acquireWakeLock(Global.getContext());
			try {
				PushManager.getInstance().handlePush(msg);
			} finally {
				WakeLockManager.getInstance().releaseWakeLock(lock);
			}
		}));
	}

	/**
	 * The connection s broke: unless it was already dropped, waiting requests fail with 516 and the
	 * state is cleared.
	 */
	private void connectionLost(Socket s) {
		synchronized (this) {
			if (s != socket)
				return;
			close();
		}
		failAll(WnsError.NETWORK_ERROR);
		StateManager.getInstance().clearState();
	}

	private void close() {
		try {
			socket.close();
		} catch (IOException e) {
			Logger.errorWithException(TAG, "close failed", e);
		}
		socket = null;
		out = null;
	}

	private void failAll(int code) {
		for (Integer seq : pending.keySet()) {
			BaseRequest req = pending.remove(seq);
			if (req != null)
				fail(req, code);
		}
	}

	private void fail(final BaseRequest req, final int code) {
		delivery.execute(logged(() -> req.onError(code, WnsError.getErrorMessage(code))));
	}

	/**
	 * Logs what a callback throws, which the executor would otherwise swallow.
	 */
	private static Runnable logged(final Runnable r) {
		return () -> {
			try {
				r.run();
			} catch (Exception e) {
				Logger.errorWithException(TAG, "callback failed", e);
			}
		};
	}
}
