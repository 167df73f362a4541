/*
 * Receives a finished push registration and forwards the result, cast to RegPushResult, to the
 * callback held by the owning host.
 */
package ralraro.callback;

import ralraro.ipc.BundleMessage;
import ralraro.ipc.Callbacks;

class RegPushFinishCallback extends Callbacks.SimpleCallback {

    RegPushFinishCallback(RegPushHost host, BundleMessage.RegPushResult msgResult) {
        super(msgResult);
        this.outer = host;
    }

    public void notifyRegPushFinished(BundleMessage.RegPushResult msgResult) {
        outer.callback.onRegPushFinished(msgResult);
    }

    @Override
    public void onFinished(BundleMessage.ResultBase result) {
        // The host's callback must be set before this runs, since a null one throws
        // NullPointerException.
        notifyRegPushFinished((BundleMessage.RegPushResult) result);
    }

    final RegPushHost outer;
}
