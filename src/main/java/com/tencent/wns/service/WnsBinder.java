package com.tencent.wns.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Messenger;
import android.os.RemoteException;

import com.tencent.base.Global;
import com.tencent.wns.client.data.WnsError;
import com.tencent.wns.data.A2Ticket;
import com.tencent.wns.data.B2Ticket;
import com.tencent.wns.data.Client;

import ralraro.account.BizServant;
import ralraro.config.ConfigManager;
import ralraro.dispatch.PushDispatcher;
import ralraro.ipc.BundleMessage;
import ralraro.ipc.RemoteCallback;
import ralraro.ipc.WnsService2;
import ralraro.log.Logger;
import ralraro.request.LogReportRequest;
import ralraro.request.TransferRequest;
import ralraro.session.SessionManager;
import ralraro.state.StateManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service's binder: what the app asks of the service through WnsService2.
 */
public class WnsBinder extends WnsService2.Stub {

	/** Channels of sendRequest: each names the args type its Bundle carries. */
	public static final int CHANNEL_TRANSFER = 1;
	public static final int CHANNEL_BIND = 2;
	public static final int CHANNEL_PUSH_SWITCH = 3;
	public static final int CHANNEL_RESET = 4;
	public static final int CHANNEL_REPORT_LOG = 5;

	private static final String TAG = "WnsBinder";

	private static volatile long lastActivity = System.currentTimeMillis();
	private static volatile boolean bound = false;
	/** appid -> enabled, as setEnabled left it. */
	private static final Map<Long, Boolean> appEnabled = new ConcurrentHashMap<Long, Boolean>();
	/** appid -> status, for the apps whose last updateStatus said connected. */
	private final Map<Long, Integer> appStatus = new ConcurrentHashMap<Long, Integer>();
	private final Map<String, String> properties = new ConcurrentHashMap<String, String>();

	private volatile BizServant servant;

	void setServant(BizServant servant) {
		this.servant = servant;
	}

	static void setBound(boolean isBound) {
		bound = isBound;
		touch();
	}

	private static void touch() {
		lastActivity = System.currentTimeMillis();
	}

	public static long getIdleMillis() {
		return System.currentTimeMillis() - lastActivity;
	}

	/**
	 * True when no app is bound, or every app that called setEnabled has disabled the service.
	 */
	public static boolean isSuicideAllowed() {
		return !bound || (!appEnabled.isEmpty() && !appEnabled.containsValue(Boolean.TRUE));
	}

	/**
	 * Fills the result and hands its bundle to the listener, if any.
	 */
	public static void notifyResult(BundleMessage.ResultBase result, int wnsCode, int bizCode, String errMsg,
			RemoteCallback listener) {
		result.setWnsCode(wnsCode);
		result.setBizCode(bizCode);
		result.setWnsErrMsg(errMsg);
		if (listener == null)
			return;
		try {
			listener.onCallback(result.getBundle());
		} catch (RemoteException e) {
			Logger.errorWithException(TAG, "notifyResult failed", e);
		}
	}

	/**
	 * Sends header followed by the service's log file to the server as a log report.
	 */
	static void sendLog(long uin, String header) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] head = header.getBytes(StandardCharsets.UTF_8);
		byte[] log = Logger.getInstance().getFileTracer().read();
		body.write(head, 0, head.length);
		body.write(log, 0, log.length);
		PushDispatcher.getInstance().dispatch(new LogReportRequest(uin, body.toByteArray(), true, false));
	}

	/**
	 * Saves the servant so that WnsMain can recover it after a restart.
	 */
	public void onServantChanged() {
		BizServant s = servant;
		if (s == null)
			return;
		Global.getContext().getSharedPreferences("wns_data", Context.MODE_PRIVATE).edit()
				.putString("servant", s.toString()).commit();
	}

	@Override
	public boolean isConnected() {
		touch();
		return StateManager.getInstance().getState() == 2;
	}

	/**
	 * Runs the request that the channel names; returns the request's seqNo.
	 */
	@Override
	public int sendRequest(int channel, Bundle request, RemoteCallback callback) {
		touch();
		switch (channel) {
		case CHANNEL_TRANSFER:
			servant.transfer(new BundleMessage.TransferArgs(request), callback);
			break;
		case CHANNEL_BIND:
			BundleMessage.BindArgs bind = new BundleMessage.BindArgs(request);
			servant.sendBindCommand(bind.getUid(), bind.isBind(), callback);
			break;
		case CHANNEL_PUSH_SWITCH:
			servant.setPushEnable(new BundleMessage.PushSwitchArgs(request).isPushEnable(), callback);
			break;
		case CHANNEL_RESET:
			servant.logout(new BundleMessage.ResetArgs(request).isTellServer());
			notifyResult(new BundleMessage.ResultBase(), 0, 0, "", callback);
			break;
		case CHANNEL_REPORT_LOG:
			BundleMessage.ReportLogArgs report = new BundleMessage.ReportLogArgs(request);
			sendLog(servant.getUserId(), report.toString() + report.getExternMap() + "\n");
			notifyResult(new BundleMessage.ResultBase(), 0, 0, "", callback);
			break;
		default:
			notifyResult(new BundleMessage.ResultBase(), WnsError.ARGS_ILLEGAL, 0, "unknown channel " + channel, callback);
			break;
		}
		return request.getInt("seqNo");
	}

	/**
	 * Takes the app's Client, its Messenger for events and its debug server; returns this
	 * process's pid.
	 */
	@Override
	public int sendBundle(Bundle data) {
		touch();
		data.setClassLoader(getClass().getClassLoader());
		Client client = data.getParcelable("client");
		if (client != null)
			ClientHolder.setClient(client);
		Messenger messenger = data.getParcelable("messenger");
		if (messenger != null)
			WnsNotify.setMessenger(messenger);
		String server = data.getString("wns.debug.ip");
		if (server != null)
			PushDispatcher.getInstance().setServerAddress(server);
		return android.os.Process.myPid();
	}

	@Override
	public void updateStatus(long appid, boolean connected, int status) {
		touch();
		if (connected)
			appStatus.put(appid, status);
		else
			appStatus.remove(appid);
	}

	@Override
	public void setEnabled(long appid, boolean enabled) {
		touch();
		appEnabled.put(appid, enabled);
	}

	/**
	 * Keeps the app's extra config; "idle.timespan" switches background mode, "wns.debug.ip" sets
	 * the server.
	 */
	@Override
	public void setProperty(String strKey, String strVal) {
		touch();
		if (strVal == null)
			properties.remove(strKey);
		else
			properties.put(strKey, strVal);

		if ("idle.timespan".equals(strKey)) {
			if ("true".equals(strVal))
				servant.notifyBackground();
			else
				servant.notifyForeground();
		} else if ("wns.debug.ip".equals(strKey)) {
			PushDispatcher.getInstance().setServerAddress(strVal);
		}
	}

	/**
	 * No A2 ticket is ever held.
	 */
	@Override
	public A2Ticket getA2Ticket(String uin) {
		touch();
		return null;
	}

	@Override
	public Map getValues(String[] keys) {
		touch();
		Map<String, String> values = new HashMap<String, String>();
		for (String key : keys) {
			if (properties.containsKey(key))
				values.put(key, properties.get(key));
		}
		return values;
	}

	@Override
	public Map getAll() {
		touch();
		return new HashMap<String, String>(properties);
	}

	@Override
	public B2Ticket getB2Ticket(long uin) {
		touch();
		// 0 asks for the ticket of the servant's own user.
		BizServant s = servant;
		return SessionManager.getTicket(uin == 0 && s != null ? s.getUserId() : uin);
	}

	@Override
	public int getStatus() {
		touch();
		return StateManager.getInstance().getState();
	}

	@Override
	public Map getConfigs() {
		touch();
		return new HashMap<String, String>(ConfigManager.getInstance().getAll());
	}

	/**
	 * Sends command with an empty body; returns the request's seq.
	 */
	@Override
	public int submitRequest(String command, long uin, long timeout, boolean acceptHint) {
		touch();
		TransferRequest req = new TransferRequest(uin, command, new byte[0], null);
		req.setTimeout((int) timeout);
		PushDispatcher.getInstance().dispatch(req);
		return req.getSeqNo();
	}

	@Override
	public int cancelTask(String command) {
		touch();
		return PushDispatcher.getInstance().cancel(command);
	}

	@Override
	public boolean containsKey(String key) {
		touch();
		return properties.containsKey(key);
	}

	@Override
	public long getTimestamp() {
		touch();
		return System.currentTimeMillis();
	}
}
