/*
 * Client variant for callers that send on behalf of a uid with a token. The inherited
 * four-argument sendRequest always throws UnsupportedOperationException. The six-argument form
 * builds TransferArgs directly, with no quick verification check, no argument validation and no
 * retry host, and hands the raw result to the callback.
 */
package ralraro.callback;

import ralraro.ipc.BundleMessage.TransferArgs;
import ralraro.ipc.BundleMessage.TransferResult;
import ralraro.ipc.Callbacks.ResultCallback;

import com.tencent.wns.client.inte.IWnsCallback.WnsTransferCallback;
import com.tencent.wns.client.inte.InternalWnsService;

public class WnsTransferClient extends WnsClient implements InternalWnsService {
	@Override
	public int sendRequest(String cmd, int timeout_ms, byte[] buff, WnsTransferCallback callback) {
		throw new UnsupportedOperationException("please use sendRequest(String uid, String cmd, int timeout_ms, byte[] buff, WnsTransferCallback callback) instead");
	}
	public int sendRequest(String uid, String cmd, int timeout_ms, byte[] buff, byte[] token, final WnsTransferCallback callback) {
		TransferArgs args = new TransferArgs();
		args.setUid(uid);
		args.setCommand(cmd);
		args.setTimeout(timeout_ms);
		args.setBusiData(buff);
		args.setToken(token);
		
		// A null callback leaves cb null, so the request is executed with no result handler.
		ResultCallback cb = null;
		if (callback != null) {
			cb = new ResultCallback() {
				@Override
				public void onResult(TransferArgs rawArgs, TransferResult rawResult) {
					callback.onTransferFinished(rawResult);
				}
			};
		}
		return execute(args, cb);
	}
}
