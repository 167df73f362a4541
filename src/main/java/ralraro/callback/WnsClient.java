/*
 * Public client entry point that turns application calls into typed bundle arguments and hands
 * them to the inherited execute. Service lifecycle, configuration and connection state come from
 * WnsCoreBase. Push, transfer, bind and unbind share one pattern: refuse the call in quick
 * verification mode, validate the inputs, build the args, and, when a callback was given, wrap it
 * in a host object that resends on retryable sub codes. Rejected calls are reported through the
 * callback when one exists and thrown as IllegalArgumentException when it is null.
 * setStatusCallback turns raw service state changes into WnsSDKStatus values.
 */
package ralraro.callback;

import android.os.Message;
import android.text.TextUtils;

import ralraro.http.HttpHelper;
import ralraro.ipc.BundleMessage.BindArgs;
import ralraro.ipc.BundleMessage.BindResult;
import ralraro.ipc.BundleMessage.PushSwitchArgs;
import ralraro.ipc.BundleMessage.RegPushResult;
import ralraro.ipc.BundleMessage.ReportLogArgs;
import ralraro.ipc.BundleMessage.ResetArgs;
import ralraro.ipc.BundleMessage.TransferArgs;
import ralraro.ipc.BundleMessage.TransferResult;
import ralraro.ipc.Callbacks;
import ralraro.ipc.Callbacks.ResultCallback;

import com.tencent.wns.client.data.WnsError;
import com.tencent.wns.client.inte.IWnsCallback.WnsBindCallback;
import com.tencent.wns.client.inte.IWnsCallback.WnsRegPushCallback;
import com.tencent.wns.client.inte.IWnsCallback.WnsTransferCallback;
import com.tencent.wns.client.inte.IWnsCallback.WnsUnbindCallback;
import com.tencent.wns.client.inte.WnsService;
import com.tencent.wns.client.log.WnsClientLog;
import com.tencent.wns.data.Client;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.SocketFactory;

public class WnsClient extends WnsCoreBase implements WnsService {

	/************************************* Implements WnsService Interface ******************************************/
	
	public void startWnsService() {
		startService();
	}
	/**
	 * 此方法用于停止Wns服务进程。
	 */
	public void stopWnsService() {
		stopService();
	}
	
	/**
	 * 获取wns服务的进程id
	 */
	public int getWnsServicePid() {
		return getServicePid();
	}

	@Override
	public long getWid() {
		return super.getWid();
	}
	
	/**
	 * 注册推送
	 */
	public void registerPush(WnsRegPushCallback callback) {
		// Quick verification mode blocks this call before any args are built. getWnsSubCode
		// returns the raw code that was just set, so the message lookup uses
		// QUICK_VERIFICATION_UNSUPPORTED itself.
		if (getConfig().isQuickVerificationMode()) {
			if (callback != null) {
				RegPushResult resultBase = new RegPushResult();
				resultBase.setWnsCode(WnsError.QUICK_VERIFICATION_UNSUPPORTED);
				resultBase.setWnsErrMsg(WnsError.getErrorMessage(resultBase.getWnsSubCode()));
				callback.onRegPushFinished(resultBase);
				return;
			} else {
				throw new IllegalArgumentException("quick verification mode does not support the operation[push.register]");
			}
		}
		
    	PushSwitchArgs args = new PushSwitchArgs();
    	args.setPushEnable(true);
    	// With a null callback the request is executed with no result handler, so no RegPushHost
    	// retry is set up.
    	Callbacks.Callback cb = (callback==null) ? null 
    			: new RegPushHost(this, new RegPushResult(), args, callback);
    	execute(args, cb);
    }

	/**
	 * 注销推送
	 */
	public void unregisterPush(WnsRegPushCallback callback) {
		if (getConfig().isQuickVerificationMode()) {
			if (callback != null) {
				RegPushResult resultBase = new RegPushResult();
				resultBase.setWnsCode(WnsError.QUICK_VERIFICATION_UNSUPPORTED);
				resultBase.setWnsErrMsg(WnsError.getErrorMessage(resultBase.getWnsSubCode()));
				callback.onRegPushFinished(resultBase);
				return;
			} else {
				throw new IllegalArgumentException("quick verification mode does not support the operation[push.unregister]");
			}
		}
		
    	PushSwitchArgs args = new PushSwitchArgs();
    	args.setPushEnable(false);
    	// Unregistering uses RegPushFallbackHost rather than RegPushHost, and sends push_enable
    	// false.
    	Callbacks.Callback cb = (callback==null) ? null 
    			: new RegPushFallbackHost(this, new RegPushResult(), args, callback);
    	execute(args, cb);
    }

	/**
	 * 取消序列号为seq的请求
	 */
	public void cancelRequest(int seq) {
		cancel(seq);
	}

	/**
	 * 重置wns服务
	 */
	public void reset() {
		// Reset sets tellServer to true and is executed with no result callback.
		ResetArgs args = new ResetArgs();
		args.setTellServer(true);
		execute(args, null);
	}

	/**
	 * 设置是否后台模式，true 为后台模式运行， false 为前台模式运行
	 */
	public void setBackgroundMode(boolean background) {
		// The flag is kept in the field and also sent to the service as the string "true" or
		// "false" under the idle.timespan extra key.
		backgroundMode = background;
		setExtraConfig("idle.timespan", String.valueOf(background));
	}

	/**
	 * 调试模式开关，当前不做任何处理
	 */
	public void enableDebugMode(boolean enable) {
	}

	/**
	 * debug接口，设置调试机的服务器。
	 *
	 * @param host
	 *    调试服务器
	 * @param port
	 *    端口号
	 */
	public void setDebugIp(String host, int port) {
		// Rejects hosts longer than 256 characters and ports outside 0 to 65535. A null host
		// passes this check.
		if ((host != null && host.length() > 256) || port < 0 || port > 65535) {
			throw new IllegalArgumentException("host  or port is illegal , host = " + host + ", port=" + port);
		}
		// A null or empty host gives a null server. For example, host "" with port 8080 gives
		// null, while host "h" with port 8080 gives "h:8080".
		String server = TextUtils.isEmpty(host) ? null : host + ":" + port;

		WnsClientLog.i("WnsClient", "Set Debug Server => " + server);

		setDebugServer(server);
		// setDebugServer is called whatever the connection state is. The wns.debug.ip extra config
		// is sent only while the service is connected.
		if (isServiceConnected()) {
			setExtraConfig("wns.debug.ip", server);
		}
	}

	/**
	 * 上报调试日志
	 *
	 * @param detail
	 *            详情，长度不能超过256
	 * @param startTime
	 *            开始时间
	 * @param map
	 *            额外字段表
	 */
	public void reportDebugLog(String detail, long startTime,
			HashMap map) {
		// A detail longer than 256 characters throws before any args are built.
		if (detail != null && detail.length() > 256) {
			throw new IllegalArgumentException("arg detail is illegal, detail=" + detail);
		}

		ReportLogArgs args = new ReportLogArgs();
		args.setStartTime(startTime);
		// setExternMap drops entries whose key or value is empty and ignores a null or empty map.
		args.setExternMap(map);
		args.setEndTime(startTime - 24 * 3600 * 1000);
		execute(args, null);
	}

	/**
	 * This method and the two below delegate directly to HttpHelper.
	 */
	public HttpClient getWnsHttpClient() {
		return HttpHelper.getHttpClient();
	}

	public URL getWnsHttpUrl(String url) throws MalformedURLException{
		return HttpHelper.getHttpUrl(url);
	}

	public SocketFactory getWnsSocketFactory(){
		return HttpHelper.getSocketFactory();
	}

	/**
	 * 此方法用于初始化Wns服务。
	 */
	public void initWnsWithAppInfo(int appid, String channelId, String version, boolean env) {
		Client client = new Client();
		client.setAppId(appid);
		client.setChannelId(channelId);
		client.setVersion(version);
		client.setClientType(7);
		client.setEnv(env);
		
		// The Client is validated before setClient is called, so an overlong channel id or version
		// throws and nothing is installed.
		checkClient(client);
		setClient(client);
	}

	/**
	 * Throws NullPointerException for a null client and IllegalArgumentException for a channel id
	 * or version over 256 characters. A null channel id or null version is accepted.
	 */
	private void checkClient(Client client) {
		if (client == null) {
			throw new NullPointerException("Client is null");
		}
		if (client.getChannelId() != null && client.getChannelId().length() > 256) {
			throw new IllegalArgumentException("app channelId len > 256 bytes");
		}
		if (client.getVersion() != null && client.getVersion().length() > 256) {
			throw new IllegalArgumentException("app version len > 256 bytes");
		}
	}

	/**
	 * 发送请求数据.
	 *
	 * @return 此次请求的序列号，出错并已回调时返回 -1
	 */
	public int sendRequest(String command, int timeout_ms, byte[] data,
			WnsTransferCallback callback) {
		// In quick verification mode the call returns -1 after reporting through the callback, or
		// throws when there is no callback.
		if (getConfig().isQuickVerificationMode()) {
			if (callback != null) {
				TransferResult resultBase = new TransferResult();
				resultBase.setWnsCode(WnsError.QUICK_VERIFICATION_UNSUPPORTED);
				resultBase.setWnsErrMsg(WnsError.getErrorMessage(resultBase.getWnsSubCode()));
				callback.onTransferFinished(resultBase);
				return -1;
			} else {
				throw new IllegalArgumentException("quick verification mode does not support the operation, cmd=" + command + ",timeout=" + timeout_ms + ",buff.len=" + ((data == null) ? null : data.length));
			}
		}
		
		// 检查参数合法性
		if (TextUtils.isEmpty(command) || command.trim().startsWith("wnscloud")
				|| command.trim().startsWith("wnstest")
				|| command.length() > 256 || timeout_ms < 0
				|| (data != null && data.length > 524288)) {
			// Reached when any of these holds: the command is empty; it starts with wnscloud or
			// wnstest after trimming; it is longer than 256 characters; the timeout is negative;
			// or the data exceeds 524288 bytes (512 KiB). Null data is allowed. The length check
			// counts the untrimmed command.
			if (callback != null){
				TransferResult resultBase = new TransferResult();
				resultBase.setWnsCode(WnsError.ARGS_ILLEGAL);
				resultBase.setWnsErrMsg(WnsError.getErrorMessage(resultBase.getWnsSubCode()));
				callback.onTransferFinished(resultBase);
				return -1;
			}
			else
				throw new IllegalArgumentException("args illegal, cmd=" + command
						+ ",timeout=" + timeout_ms + ",buff.len=" + ((data == null) ? null : data.length));
		}

        TransferArgs args = new TransferArgs();
        args.setCommand(command);
        args.setTimeout(timeout_ms);
        args.setBusiData(data);

		ResultCallback cb = callback==null ? null : new TransferHost(this, callback);

        // Returns whatever execute returns. Only the two rejection paths above return -1 directly.
        return execute(args, cb);
	}

	/**
	 * 绑定uid到sdk
	 */
	public void bind(String uid, WnsBindCallback callback){
		if (getConfig().isQuickVerificationMode()) {
			if (callback != null) {
				BindResult resultBase = new BindResult();
				resultBase.setWnsCode(WnsError.QUICK_VERIFICATION_UNSUPPORTED);
				resultBase.setWnsErrMsg(WnsError.getErrorMessage(resultBase.getWnsSubCode()));
				callback.onBindFinished(resultBase);
				return;
			} else {
				throw new IllegalArgumentException("quick verification mode does not support the operation[bind]");
			}
		}
		
		// The uid must be non-empty and at most 256 characters. unbind applies the same rule.
		if (TextUtils.isEmpty(uid) || uid.length() > 256) {
			if (callback != null){
				BindResult resultBase = new BindResult();
				resultBase.setWnsCode(WnsError.ARGS_ILLEGAL);
				resultBase.setWnsErrMsg(WnsError.getErrorMessage(resultBase.getWnsSubCode()));
				callback.onBindFinished(resultBase);
				return;
			}
			else
				throw new IllegalArgumentException("args illegal, uid=" + uid);
		}
		BindArgs args = new BindArgs();
		args.setBind(true);
		args.setUid(uid);
		
		// BindHost keeps these args, so a retryable failure resends the identical bind request.
		Callbacks.Callback cb = (callback==null) ? null 
    			: new BindHost(this, new BindResult(), args, callback);
    	execute(args, cb);
	}

	/**
	 * 解绑uid到sdk
	 */
	public void unbind(String uid, WnsUnbindCallback callback) {
		if (getConfig().isQuickVerificationMode()) {
			if (callback != null) {
				BindResult resultBase = new BindResult();
				resultBase.setWnsCode(WnsError.QUICK_VERIFICATION_UNSUPPORTED);
				resultBase.setWnsErrMsg(WnsError.getErrorMessage(resultBase.getWnsSubCode()));
				callback.onUnbindFinished(resultBase);
				return;
			} else {
				throw new IllegalArgumentException("quick verification mode does not support the operation[unbind]");
			}
		}
		
		if (TextUtils.isEmpty(uid) || uid.length() > 256) {
			if (callback != null){
				BindResult resultBase = new BindResult();
				resultBase.setWnsCode(WnsError.ARGS_ILLEGAL);
				resultBase.setWnsErrMsg(WnsError.getErrorMessage(resultBase.getWnsSubCode()));
				callback.onUnbindFinished(resultBase);
				return;
			}
			else
				throw new IllegalArgumentException("args illegal, uid=" + uid);
		}
		BindArgs args = new BindArgs();
		// Unbind reuses BindArgs with bind set to false. UnbindHost delivers the final result to
		// onUnbindFinished.
		args.setBind(false);
		args.setUid(uid);
		
		Callbacks.Callback cb = (callback==null) ? null 
    			: new UnbindHost(this, new BindResult(), args, callback);
    	execute(args, cb);
	}

	public void setStatusCallback(final WnsSDKStatusListener listener) {
		// A null listener returns early without registering any observer.
		if (listener == null) {
			return;
		}
		
		// Only onStateChanged is forwarded and every other observer event is ignored. Each call
		// creates and registers a new observer.
		WnsObserver observer = new WnsObserver() {
			@Override
			public void onMessage(Message msg) {}
			@Override
			public void onStateChanged(int oldState, int newState) {
				// Both the old and new states pass through toSdkStatus, so an unknown raw state is
				// reported as Disconnected.
				listener.onWnsStateUpdate(toSdkStatus(oldState), toSdkStatus(newState));
			}
			@Override
			public void onMapEvent(Map map) {}
			@Override
			public void onStringIntEvent(String account, int nextRetryIn) {}
			@Override
			public void onIntEvent(int arg0) {}
			@Override
			public void onIntLongEvent(int arg0, long arg1) {}
			@Override
			public void onIntStringEvent(int command, String errMsg) {}
			@Override
			public void onIntStringStringEvent(int loginType, String uin, String appid) {}
			@Override
			public void onLongEvent(long uin) {}
			@Override
			public void onLongIntEvent(long uin, int result) {}
			@Override
			public void onLongIntStringEvent(long uin, int result, String errMsg) {}
			@Override
			public void onReset() {}
		};
		addObserver(observer);
	}
	
	/**
	 * Maps raw states 0, 1 and 2 to Disconnected, Connecting and Connected. Any other value, such
	 * as 5 or -1, falls back to Disconnected.
	 */
	private WnsSDKStatus toSdkStatus(int state) {
		WnsSDKStatus sdkStatus;
		switch (state) {
		case 0:
			sdkStatus = WnsSDKStatus.Disconnected;
			break;
		case 1:
			sdkStatus = WnsSDKStatus.Connecting;
			break;
		case 2:
			sdkStatus = WnsSDKStatus.Connected;
			break;
		default:
			sdkStatus = WnsSDKStatus.Disconnected;
			break;
		}
		return sdkStatus;
	}
}
