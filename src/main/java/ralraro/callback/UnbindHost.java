/*
 * Decides whether a finished unbind request is sent again or reported. It reuses BindArgs and
 * BindResult because unbind is a bind message with bind false. A retryable nonzero sub code
 * resends the stored args through the owning client. Anything else goes to onUnbindFinished.
 */
package ralraro.callback;

import ralraro.ipc.BundleMessage.BindArgs;
import ralraro.ipc.BundleMessage.BindResult;
import ralraro.ipc.BundleMessage.ResultBase;
import ralraro.ipc.Callbacks;
import ralraro.ipc.Callbacks.SimpleCallback;

import com.tencent.wns.client.data.WnsError;
import com.tencent.wns.client.inte.IWnsCallback.WnsUnbindCallback;

class UnbindHost extends SimpleCallback{
	final WnsClient outer;
	final BindArgs args;
	final WnsUnbindCallback callback;
	
	UnbindHost(WnsClient c, BindResult result, BindArgs args, WnsUnbindCallback callback) {
		super(result);
		this.outer = c;
		this.args = args;
		this.callback = callback;
	}

	public void handleResult(BindResult result) {
		if (result.getWnsSubCode() != 0 && WnsError.canRetry(result.getWnsSubCode())) {
			// A fresh BindResult is used for the retry, so fields from the failed attempt are not
			// merged into the next one.
			Callbacks.Callback cb = new UnbindFinishCallback(this, new BindResult());
			outer.execute(args, cb);
		} else {
			callback.onUnbindFinished(result);
		}
	}

	@Override
	public void onFinished(ResultBase result) {
		handleResult((BindResult) result);
	}
}
