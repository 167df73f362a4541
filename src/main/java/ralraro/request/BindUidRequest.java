/*
 * Sends a request whose command name comes from the caller and whose body is always empty, keeping
 * the given uid in the inherited uid field. A reply reaches the callback as result code 0 with no
 * data, and a failure passes its code and message on together with the uin.
 */
package ralraro.request;

import ralraro.packet.PushMessage;
import ralraro.log.Logger;

public class BindUidRequest extends BaseRequest {

    public BindUidRequest(long uin, String uid, String cmd) {
        super(uin);
        setCommand(cmd);
        this.uid = uid;
    }

    /**
     * A null message returns here without logging, so the callback gets neither a response nor an
     * error.
     */
    @Override
    void onSuccess(PushMessage pushMessage) {
        if (null == pushMessage) {
            return;
        }
        Logger.info("BindUidRequest", String.format("[Session No:%d] ", sessionNo) + String.format(
                "[S:%d] ", getSeqNo()) + "BindUidRequest" + " Success " + " ,cmd=" + getCommand());
        if (null != callback) {
            callback.onResponse(getUin(), 0, null, false);
        }

    }

    @Override
    void onFailure(int errCode, String errMsg) {
        Logger.error("BindUidRequest", String.format("[Session No:%d] ", sessionNo) + String.format(
                "[S:%d] ", getSeqNo()) + "BindUidRequest" + " Request Failed errCode = " + errCode
                + ", cmd=" + getCommand());
        if (null != callback) {
            callback.onError(getUin(), errCode, errMsg);
        }
    }

    @Override
    byte[] buildBusiData() {
        Logger.info("BindUidRequest", String.format("[Session No:%d] ", sessionNo) + String.format(
                "[S:%d] ", getSeqNo()) + "BindUidRequest" + " buildBusiData" + " ,cmd=" + getCommand());
        return new byte[0];
    }
}
