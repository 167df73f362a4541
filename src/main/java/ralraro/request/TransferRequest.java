/*
 * Wraps an app command so that BaseRequest.encode sends its body unchanged, adding the token as a
 * "token" attribute when one is given. Success hands the whole PushMessage to the callback with
 * code 0, and failure passes the code and message to onError. Both outcomes are logged with the
 * sequence number and command.
 */
package ralraro.request;

import com.qq.jce.wup.UniAttribute;

import ralraro.log.Logger;
import ralraro.packet.PushMessage;

/**
 * A business command from the app, its body sent as given. The reply message goes to the callback
 * whole.
 */
public class TransferRequest extends BaseRequest {

    private byte[] body;
    private byte[] token;

    public TransferRequest(long uin, String command, byte[] body, byte[] token) {
        super(uin);
        setCommand(command);
        this.body = body;
        this.token = token;
    }

    @Override
    void onSuccess(PushMessage pushMessage) {
        Logger.info("TransferRequest", String.format("[S:%d] ", getSeqNo()) + "TransferRequest success, cmd="
                + getCommand());
        if (null != callback) {
            callback.onResponse(getUin(), 0, pushMessage, false);
        }
    }

    @Override
    void onFailure(int errCode, String errMsg) {
        Logger.error("TransferRequest", String.format("[S:%d] ", getSeqNo()) + "TransferRequest failed errCode = "
                + errCode + ", cmd=" + getCommand());
        if (null != callback) {
            callback.onError(getUin(), errCode, errMsg);
        }
    }

    @Override
    byte[] buildBusiData() {
        // A null body makes BaseRequest.encode return null, so no frame is built.
        return body;
    }

    @Override
    protected void fillAttribute(UniAttribute ua) {
        if (token != null) {
            ua.put("token", token);
        }
    }
}
