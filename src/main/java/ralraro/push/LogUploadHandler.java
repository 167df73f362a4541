/*
 * Decodes log-upload requests and passes each decoded request, with the uin it came with, to one
 * registered LogUploadListener. Requests arrive either as a whole PushMessage through handlePush
 * or as one PushItem through handleStMessage, which PushManager calls for items whose cmd is
 * "wns.logupload". One eagerly created instance is shared.
 */
package ralraro.push;

import ralraro.pushdata.PushItem;
import ralraro.wup.WupCodec;
import ralraro.cmd.LogUploadRequest;
import ralraro.packet.PushMessage;
import ralraro.log.Logger;

public class LogUploadHandler implements PushHandler, StMessageHandler
{
    private static LogUploadHandler instance = new LogUploadHandler();
    private static final String TAG = LogUploadHandler.class.getName();
    /**
     * Null until setListener is called; while it is null, requests are still decoded but then
     * dropped.
     */
    LogUploadListener listener = null;

    public static LogUploadHandler getInstance()
    {
        return instance;
    }

    private LogUploadHandler()
    {
    }

    public boolean handlePush(PushMessage push) {
        if (null == push)
            return false;

        // The request is decoded from the message's busiBuff; a null decode result is logged and
        // the method stops.
        LogUploadRequest request = (LogUploadRequest) WupCodec.decode(LogUploadRequest.class, push.busiBuff);
        if (null == request)
        {
            Logger.error(TAG, "WnsCmdLogUploadReq == null");
            return false;
        }

        if (this.listener != null) {
            this.listener.onLogUpload(push.uin, request);
        }

        // Returns false even after the listener ran, matching the PushHandler contract.
        return false;
    }

    public void setListener(LogUploadListener listener)
    {
        this.listener = listener;
    }

    @Override
    public boolean handleStMessage(PushItem message, Long uin) {
        /*
         * upload log.
         */
        Logger.debug(TAG, "handleSTMsg upload log.");

        if (null == message)
            return false;

        // Here the request bytes come from the item's data field, not from busiBuff.
        LogUploadRequest request = (LogUploadRequest) WupCodec.decode(LogUploadRequest.class, message.data);

        if (null == request)
        {
            Logger.error(TAG, "WnsCmdLogUploadReq == null");
            return false;
        }

        if (this.listener != null) {
            this.listener.onLogUpload(uin, request);
        }

        // Returns true once decoding succeeds, whether or not a listener was set; PushManager
        // ignores this value.
        return true;
    }
}
