/*
 * Uploads a log body supplied by the caller under the reportlog command, with compression chosen
 * by the caller. The body is returned unchanged as the payload, and both outcomes are only logged:
 * the callback is never called.
 */
package ralraro.request;

import ralraro.packet.PushMessage;
import ralraro.log.Logger;

public class LogReportRequest extends BaseRequest {

    byte[] body = null;

    public LogReportRequest(long uin, byte[] body, boolean compressFlag, boolean randomUse) {
        super(uin);
        setCompress(compressFlag);
        setCommand("wnscloud.reportlog");
        this.body = body;
    }

    @Override
    void onSuccess(PushMessage pushMessage) {
        Logger.info("LogReportRequest", String.format("[Session No:%d] ", sessionNo) + String.format(
                "[S:%d] ", getSeqNo()) + "LogReportRequest success");
    }

    @Override
    void onFailure(int errCode, String errMsg) {
        Logger.error("LogReportRequest", String.format("[Session No:%d] ", sessionNo) + String.format(
                "[S:%d] ", getSeqNo()) + "LogReportRequest Failed errCode = " + errCode);
    }

    @Override
    byte[] buildBusiData() {
        // The caller's array is returned itself, so changes made to it before sending alter the
        // payload.
        return body;
    }

}
