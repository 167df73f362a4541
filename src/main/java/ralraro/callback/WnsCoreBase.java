package ralraro.callback;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import ralraro.ipc.BundleMessage;
import ralraro.ipc.BundleMessage.BindArgs;
import ralraro.ipc.BundleMessage.PushSwitchArgs;
import ralraro.ipc.BundleMessage.ReportLogArgs;
import ralraro.ipc.BundleMessage.ResetArgs;
import ralraro.ipc.BundleMessage.TransferArgs;
import ralraro.ipc.Callbacks;
import ralraro.ipc.RemoteCallback;
import ralraro.ipc.WnsService2;

import com.tencent.base.Global;
import com.tencent.wns.client.data.WnsError;
import com.tencent.wns.client.inte.WnsService;
import com.tencent.wns.client.log.WnsClientLog;
import com.tencent.wns.data.B2Ticket;
import com.tencent.wns.data.Client;
import com.tencent.wns.service.WnsBinder;
import com.tencent.wns.service.WnsMain;

import java.util.Observable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app side of the wns service: binds the service, hands it the client info and the event
 * Messenger, and sends it requests whose replies come back to a Callbacks.Callback.
 */
public class WnsCoreBase {

	private static final String TAG = "WnsCoreBase";

	private static final AtomicInteger seqGenerator = new AtomicInteger(0);

	/** The client started last; HttpHelper's sockets send through it. */
	private static volatile WnsService current;

	protected boolean backgroundMode;

	private final Config config = new Config();
	private final Notifier notifier = new Notifier();
	private final Set<Integer> cancelled = ConcurrentHashMap.newKeySet();

	private volatile WnsService2 service;
	private volatile int servicePid;
	private volatile Client client;
	private volatile String debugServer;
	private Messenger messenger;
	private boolean bound;

	/**
	 * Options of this client.
	 */
	public static class Config {
		private boolean quickVerificationMode;

		public boolean isQuickVerificationMode() {
			return quickVerificationMode;
		}
	}

	/**
	 * Hands each event Message to every observer.
	 */
	private static class Notifier extends Observable {
		void post(Message msg) {
			setChanged();
			notifyObservers(msg);
		}
	}

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			WnsService2 s = WnsService2.Stub.asInterface(binder);
			try {
				servicePid = sendBundle(s);
				service = s;
				if (backgroundMode) {
					s.setProperty("idle.timespan", "true");
				}
				WnsClientLog.i(TAG, "service connected, pid=" + servicePid);
			} catch (RemoteException e) {
				WnsClientLog.e(TAG, "service connected but not reachable: " + e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			WnsClientLog.i(TAG, "service disconnected");
			service = null;
			servicePid = 0;
		}
	};

	public static WnsService getCurrent() {
		return current;
	}

	/**
	 * Binds the wns service (starting it when needed).
	 */
	public synchronized void startService() {
		if (this instanceof WnsService) {
			current = (WnsService) this;
		}
		if (bound) {
			return;
		}
		if (messenger == null) {
			// The service's events arrive on the main thread; the Handler recycles msg, so
			// observers get a copy.
			messenger = new Messenger(new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					notifier.post(Message.obtain(msg));
				}
			});
		}
		Context context = Global.getContext();
		bound = context.bindService(new Intent(context, WnsMain.class), connection, Context.BIND_AUTO_CREATE);
		if (!bound) {
			WnsClientLog.e(TAG, "bind wns service failed");
		}
	}

	/**
	 * Unbinds the service and forgets it.
	 */
	public synchronized void stopService() {
		if (bound) {
			Global.getContext().unbindService(connection);
			bound = false;
		}
		service = null;
		servicePid = 0;
	}

	/**
	 * @return the service's process id, 0 when not connected
	 */
	public int getServicePid() {
		return servicePid;
	}

	/**
	 * @return the wid of the service's session ticket, 0 when there is none or no service
	 */
	public long getWid() {
		WnsService2 s = service;
		if (s == null) {
			return 0;
		}
		try {
			B2Ticket ticket = s.getB2Ticket(0);
			return ticket == null ? 0 : ticket.getWid();
		} catch (RemoteException e) {
			WnsClientLog.e(TAG, "getWid failed: " + e);
			return 0;
		}
	}

	public Config getConfig() {
		return config;
	}

	/**
	 * Sends args to the service; cb (may be null) gets each reply, or a WnsError code when there is
	 * no service. A seq already set in args is kept.
	 *
	 * @return the request's seq
	 */
	public int execute(final BundleMessage args, final Callbacks.Callback cb) {
		if (args.getSeqNo() == 0) {
			args.setSeqNo(seqGenerator.incrementAndGet());
		}
		final int seq = args.getSeqNo();
		WnsService2 s = service;
		if (s == null) {
			if (cb != null) {
				cb.handleError(args, WnsError.NO_SERVICE);
			}
			return seq;
		}
		RemoteCallback remote = new RemoteCallback.Stub() {
			@Override
			public void onCallback(Bundle bundle) {
				if (cb != null && !shouldSkipCallback(seq)) {
					cb.handleBundle(args, bundle);
				}
			}
		};
		try {
			s.sendRequest(channelOf(args), args.getBundle(), remote);
		} catch (RemoteException e) {
			WnsClientLog.e(TAG, "sendRequest failed, seq=" + seq + ": " + e);
			if (cb != null) {
				cb.handleError(args, WnsError.NO_SERVICE);
			}
		}
		return seq;
	}

	/**
	 * Replies to seq are dropped from now on.
	 */
	public void cancel(int seq) {
		cancelled.add(seq);
	}

	public boolean shouldSkipCallback(int seq) {
		return cancelled.contains(seq);
	}

	/**
	 * Passes a property to the service; does nothing while it is not connected.
	 */
	public void setExtraConfig(String key, String value) {
		WnsService2 s = service;
		if (s == null) {
			return;
		}
		try {
			s.setProperty(key, value);
		} catch (RemoteException e) {
			WnsClientLog.e(TAG, "setExtraConfig failed, key=" + key + ": " + e);
		}
	}

	/**
	 * The server ("host:port", null for the default) handed to the service when it connects.
	 */
	public void setDebugServer(String server) {
		debugServer = server;
	}

	public boolean isServiceConnected() {
		return service != null;
	}

	/**
	 * The client info handed to the service; sent at once when already connected.
	 */
	public void setClient(Client client) {
		this.client = client;
		WnsService2 s = service;
		if (s != null) {
			try {
				sendBundle(s);
			} catch (RemoteException e) {
				WnsClientLog.e(TAG, "setClient failed: " + e);
			}
		}
	}

	public void addObserver(WnsObserver observer) {
		notifier.addObserver(observer);
	}

	/**
	 * Hands the client info, the event Messenger and the debug server to the service.
	 *
	 * @return the service's pid
	 */
	private int sendBundle(WnsService2 s) throws RemoteException {
		Bundle data = new Bundle();
		data.putParcelable("client", client);
		data.putParcelable("messenger", messenger);
		if (debugServer != null) {
			data.putString("wns.debug.ip", debugServer);
		}
		return s.sendBundle(data);
	}

	private static int channelOf(BundleMessage args) {
		if (args instanceof TransferArgs) {
			return WnsBinder.CHANNEL_TRANSFER;
		} else if (args instanceof BindArgs) {
			return WnsBinder.CHANNEL_BIND;
		} else if (args instanceof PushSwitchArgs) {
			return WnsBinder.CHANNEL_PUSH_SWITCH;
		} else if (args instanceof ResetArgs) {
			return WnsBinder.CHANNEL_RESET;
		} else if (args instanceof ReportLogArgs) {
			return WnsBinder.CHANNEL_REPORT_LOG;
		}
		return 0;
	}
}
