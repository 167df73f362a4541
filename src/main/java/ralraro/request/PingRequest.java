/*
 * Sends a ping as a fixed prebuilt packet instead of an encoded body: buildBusiData returns null
 * and buildPingPacket supplies the bytes. Success does nothing, and a failure is logged with the
 * error's text and passed to the callback.
 */
package ralraro.request;

import com.tencent.wns.client.data.WnsError;
import ralraro.packet.PushMessage;
import ralraro.log.Logger;

public class PingRequest extends BaseRequest {

    /**
     * 即时通信PingRequest，并非真正协议，
     * 需要自构造WnsPacket
     */
    public PingRequest(long uin) {
        super(uin);
        setCommand("wnscloud.ping");
    }

    @Override
    void onSuccess(PushMessage pushMessage) {
    }

    @Override
    void onFailure(int errCode, String errMsg) {
        Logger.error("PingRequest", String.format("[S:%d] ", getSeqNo())
                + String.format("[C:%s] ", getCommand())
                + "requestFailed errCode = " + errCode + WnsError.getErrorMessage(errCode));
        if (null != callback) {
            callback.onError(getUin(), errCode, errMsg);
        }
    }

    @Override
    byte[] buildBusiData() {
        return null;
    }

    /**
     * Returns a new 32-byte array on each call, identical every time; seqNo and randuse are not
     * used.
     */
    @Override
    public byte[] buildPingPacket(long seqNo, boolean randuse) {
        // fixed packet starting with the "wns" magic
        byte[] pingPacket = new byte[] { 0x77, 0x6E, 0x73, 0x00, 0x00, 0x00, 0x00, 0x20, 0x02, 0x00, 0x00, 0x00, 0x01,
        0x00, 0x00, 0x01, 0x00, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00 };
        return pingPacket;
    }

}
