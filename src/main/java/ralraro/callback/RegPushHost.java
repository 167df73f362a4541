/*
 * Handles results of the push request built by WnsClient.registerPush, which has push_enable true.
 * A nonzero sub code that WnsError.canRetry accepts resends the same PushSwitchArgs through the
 * owning client. Every other result, including sub code 0, goes to the caller's
 * WnsRegPushCallback.
 */
package ralraro.callback;

import ralraro.ipc.BundleMessage.PushSwitchArgs;
import ralraro.ipc.BundleMessage.RegPushResult;
import ralraro.ipc.BundleMessage.ResultBase;
import ralraro.ipc.Callbacks;
import ralraro.ipc.Callbacks.SimpleCallback;

import com.tencent.wns.client.data.WnsError;
import com.tencent.wns.client.inte.IWnsCallback.WnsRegPushCallback;

class RegPushHost extends SimpleCallback{
	final WnsClient outer;
	final PushSwitchArgs args;
	final WnsRegPushCallback callback;
	
	RegPushHost(WnsClient c, RegPushResult result, PushSwitchArgs args, WnsRegPushCallback callback) {
		super(result);
		this.outer = c;
		this.args = args;
		this.callback = callback;
	}

	public void handleResult(RegPushResult result) {
		if (result.getWnsSubCode() != 0 && WnsError.canRetry(result.getWnsSubCode())) {
			// The retry wraps this host in a RegPushFinishCallback with an empty RegPushResult, so
			// the stored args and user callback stay reachable on the next attempt.
			Callbacks.Callback cb = new RegPushFinishCallback(this, new RegPushResult());
			outer.execute(args, cb);
		} else {
			callback.onRegPushFinished(result);
		}
	}

	@Override
	public void onFinished(ResultBase result) {
		handleResult((RegPushResult) result);
	}
}
