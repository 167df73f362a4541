/*
 * Receives a finished push registration on the fallback path and forwards the result, cast to
 * RegPushResult, to the callback held by the owning fallback host.
 */
package ralraro.callback;

import ralraro.ipc.BundleMessage;
import ralraro.ipc.Callbacks;

class RegPushFallbackCallback extends Callbacks.SimpleCallback {

    RegPushFallbackCallback(RegPushFallbackHost host, BundleMessage.RegPushResult msgResult) {
        super(msgResult);
        this.outer = host;
    }

    public void notifyRegPushFinished(BundleMessage.RegPushResult msgResult) {
        outer.callback.onRegPushFinished(msgResult);
    }

    @Override
    public void onFinished(BundleMessage.ResultBase result) {
        // A result of another type throws ClassCastException.
        notifyRegPushFinished((BundleMessage.RegPushResult)result);
    }

    final RegPushFallbackHost outer;
}
