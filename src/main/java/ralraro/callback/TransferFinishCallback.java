package ralraro.callback;

import ralraro.ipc.BundleMessage;
import ralraro.ipc.Callbacks;

class TransferFinishCallback extends Callbacks.ResultCallback {

    final int taskId;

    /**
     * The task id is kept so the skip check runs against the task that started this transfer.
     */
    TransferFinishCallback(TransferHost host, int taskId) {
        super();
        this.outer = host;
        this.taskId = taskId;
    }


    @Override
    public void onResult(BundleMessage.TransferArgs args, BundleMessage.TransferResult msgResult) {
        // notify only when the client does not skip the callback for this task
        if (!outer.outer.shouldSkipCallback(taskId)) {
            outer.callback.onTransferFinished(msgResult);
        }
    }

    final TransferHost outer;
}
