/*
 * Receives the end of a bind request and passes its result, cast to BindResult, to the callback
 * held by the owning host.
 */
package ralraro.callback;

import ralraro.ipc.BundleMessage;
import ralraro.ipc.Callbacks;

class BindFinishCallback extends Callbacks.SimpleCallback {

    BindFinishCallback(BindHost host, BundleMessage.BindResult msgResult) {
        super(msgResult);
        this.outer = host;
    }

    public void notifyBindFinished(BundleMessage.BindResult msgResult) {
        outer.callback.onBindFinished(msgResult);
    }

    @Override
    public void onFinished(BundleMessage.ResultBase result) {
        // A result of any type other than BindResult throws ClassCastException here.
        notifyBindFinished((BundleMessage.BindResult)result);
    }

    final BindHost outer;
}
