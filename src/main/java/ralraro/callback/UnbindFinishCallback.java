/*
 * Receives the end of an unbind request and forwards its BindResult, the same result type used for
 * binding, to onUnbindFinished on the owning host's callback.
 */
package ralraro.callback;

import ralraro.ipc.BundleMessage;
import ralraro.ipc.Callbacks;

class UnbindFinishCallback extends Callbacks.SimpleCallback {

    UnbindFinishCallback(UnbindHost host, BundleMessage.BindResult msgResult) {
        super(msgResult);
        this.outer = host;
    }

    public void notifyUnbindFinished(BundleMessage.BindResult msgResult) {
        outer.callback.onUnbindFinished(msgResult);
    }

    @Override
    public void onFinished(BundleMessage.ResultBase result) {
        notifyUnbindFinished((BundleMessage.BindResult) result);
    }

    final UnbindHost outer;
}
