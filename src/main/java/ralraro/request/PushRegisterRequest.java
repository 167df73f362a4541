/*
 * Registers the device for push, or switches push off, under a command chosen by uin. The body is
 * a PushRegisterReq built from the device id, the push switch, flag and scene, and the token
 * passed in is kept in the inherited uid field. The callback receives the whole PushMessage only
 * when the reply has a non-empty body, and any failure goes to onError with the uin.
 */
package ralraro.request;

import ralraro.packet.PushMessage;
import ralraro.cmd.PushRegisterReq;
import ralraro.env.Environment;
import ralraro.wup.WupCodec;
import ralraro.log.Logger;

public class PushRegisterRequest extends BaseRequest {

    /**
     * Public and read by buildBusiData, so a change made before the body is built is what gets
     * sent.
     */
    public boolean pushEnabled = true;
    public int flag = 1;
    private short scene = 0;

    public PushRegisterRequest(long uin, boolean bPushEnabled, int iFlag, byte[] bindId,
                               short scene, String token) {
        super(uin);
        // Uin 999 selects the anonymous register command.
        setCommand(uin == 999 ? "wnscloud.anony.register" : "wnscloud.push.register");
        this.pushEnabled = bPushEnabled;
        this.flag = iFlag;
        this.scene = scene;
        this.uid = token;
        Logger.info("PushRegisterRequest", "PUSH-REGISTER init, with ON-OFF = "
                + this.pushEnabled + " & flag = " + iFlag + ",scene=" + scene);
    }

    @Override
    void onSuccess(PushMessage pushMessage) {
        if (null == pushMessage) {
            return;
        }
        Logger.info("PushRegisterRequest", String.format("[Session No:%d] ", sessionNo) + String.format(
                "[S:%d] ", getSeqNo()) + "PushRegisterRequest Success");
        // A reply with an empty body is logged as success but does not reach the callback.
        if (null != pushMessage.busiBuff && 0 < pushMessage.busiBuff.length) {
            if (null != callback) {
                callback.onResponse(getUin(), 0, pushMessage, false);
            }
        }
    }

    @Override
    void onFailure(int errCode, String errMsg) {
        Logger.error("PushRegisterRequest", String.format("[Session No:%d] ", sessionNo)
                + String.format("[S:%d] ", getSeqNo()) + "PUSH-REGISTER Request Failed errCode = "
                + errCode);

        if (null != callback) {
            callback.onError(getUin(), errCode, errMsg);
        }

    }

    @Override
    byte[] buildBusiData() {
        Logger.info("PushRegisterRequest", String.format("[Session No:%d] ", sessionNo) + String.format(
                "[S:%d] ", getSeqNo()) + "PUSH-REGISTER buildBusiData");
        // Environment.deviceId fills both the byte field and the string field; getBytes uses the
        // platform's default charset, so the bytes of a non-ASCII id can differ between platforms.
        PushRegisterReq rReq = new PushRegisterReq(
                Environment.deviceId.getBytes(),
                null,
                pushEnabled, false, (short) 0, (short) 0, Environment.deviceId, flag, "", scene,
                "", "");
        byte[] bytes = WupCodec.encode(rReq);
        if (bytes.length == 0) {
            // an empty body is replaced by a single space
            bytes = new byte[]{0x20};
        }
        return bytes;
    }

}
