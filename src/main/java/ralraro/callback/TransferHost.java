/*
 * Wraps the caller's transfer callback for WnsClient.sendRequest. When a result carries a nonzero
 * sub code that WnsError.canRetry accepts, the original TransferArgs are executed again. Otherwise
 * the raw result is delivered unchanged.
 */
package ralraro.callback;

import ralraro.ipc.BundleMessage.TransferArgs;
import ralraro.ipc.BundleMessage.TransferResult;
import ralraro.ipc.Callbacks.ResultCallback;

import com.tencent.wns.client.data.WnsError;
import com.tencent.wns.client.inte.IWnsCallback.WnsTransferCallback;

class TransferHost extends ResultCallback {
	final WnsClient outer;
	final WnsTransferCallback callback;
	
	TransferHost(WnsClient c, WnsTransferCallback callback) {
		this.outer = c;
		this.callback = callback;
	}
	
	@Override
	public void onResult(TransferArgs rawArgs, TransferResult rawResult) {
		final int wnsSubCode = rawResult.getWnsSubCode();
		if (wnsSubCode != 0 && WnsError.canRetry(wnsSubCode)) {
			// 如果该回包码需要重试，则以原序列号重新发送
			int seqNo = rawArgs.getSeqNo();
			// The retry callback receives this host and the original seqNo instead of a new result
			// object.
			ResultCallback cb = new TransferFinishCallback(this, seqNo);
			outer.execute(rawArgs, cb);
		} else {
			// 如果不需要重试，或者不允许重试，则直接回调
			callback.onTransferFinished(rawResult);
		}
	}
}
