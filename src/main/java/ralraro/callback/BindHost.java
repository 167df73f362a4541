/*
 * Decides whether a finished bind request is sent again or reported. onFinished casts the result
 * and passes it to handleResult. A nonzero sub code that WnsError.canRetry accepts makes the
 * owning client execute the same stored BindArgs again. Any other result goes to the caller's
 * WnsBindCallback.
 */
package ralraro.callback;

import ralraro.ipc.BundleMessage.BindArgs;
import ralraro.ipc.BundleMessage.BindResult;
import ralraro.ipc.BundleMessage.ResultBase;
import ralraro.ipc.Callbacks;
import ralraro.ipc.Callbacks.SimpleCallback;

import com.tencent.wns.client.data.WnsError;
import com.tencent.wns.client.inte.IWnsCallback.WnsBindCallback;

class BindHost extends SimpleCallback{
	final WnsClient outer;
	final BindArgs args;
	final WnsBindCallback callback;
	
	BindHost(WnsClient c, BindResult result, BindArgs args, WnsBindCallback callback) {
		super(result);
		this.outer = c;
		this.args = args;
		this.callback = callback;
	}

	public void handleResult(BindResult result) {
		if (result.getWnsSubCode() != 0 && WnsError.canRetry(result.getWnsSubCode())) {
			// The retry gets a fresh BindResult, so fields from the failed result do not carry
			// over into the next attempt.
			Callbacks.Callback cb = new BindFinishCallback(this, new BindResult());
			outer.execute(args, cb);
		} else {
			callback.onBindFinished(result);
		}
	}

	@Override
	public void onFinished(ResultBase result) {
		handleResult((BindResult) result);
	}
}
