package ralraro.request;

import android.os.Build;

import com.qq.jce.wup.UniAttribute;
import com.tencent.wns.client.data.WnsError;
import com.tencent.wns.data.Client;
import com.tencent.wns.service.ClientHolder;

import ralraro.codec.Codec;
import ralraro.env.Environment;
import ralraro.log.Logger;
import ralraro.packet.PushMessage;
import ralraro.wup.WupCodec;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A request to the server. It builds its own upstream frame (encode) through its Codec and
 * UpStreamPacker, and takes the decoded reply (onReply) or a dispatch failure (onError).
 */
public abstract class BaseRequest {

    private static final AtomicInteger seqGenerator = new AtomicInteger(0);

    // the uin or wid the request is sent for (see RequestCallback)
    long uin;
    String uid;
    RequestCallback callback;
    int sessionNo;
    boolean ackRequired;

    private final int seqNo;
    private String command;
    private int timeout = 60000;
    private byte priority;
    private boolean compress;
    private boolean needResponse = true;

    protected BaseRequest(long uin) {
        this.uin = uin;
        this.seqNo = nextSeqNo();
    }

    // unique and positive, wrapping past Integer.MAX_VALUE
    private static int nextSeqNo() {
        int seq;
        do {
            seq = seqGenerator.incrementAndGet() & Integer.MAX_VALUE;
        } while (seq == 0);
        return seq;
    }

    public int getSeqNo() {
        return seqNo;
    }

    public long getUin() {
        return uin;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public RequestCallback getCallback() {
        return callback;
    }

    public void setCallback(RequestCallback callback) {
        this.callback = callback;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setPriority(byte priority) {
        this.priority = priority;
    }

    public void setCompress(boolean compress) {
        this.compress = compress;
    }

    public boolean isNeedResponse() {
        return needResponse;
    }

    public void setNeedResponse(boolean needResponse) {
        this.needResponse = needResponse;
    }

    public void setSessionNo(int sessionNo) {
        this.sessionNo = sessionNo;
    }

    public String getProtocol() {
        return "tcp";
    }

    /**
     * The app id of the bound client, 0 before a client is set.
     */
    public int getAppId() {
        Client client = ClientHolder.getClient();
        return client == null ? 0 : client.getAppId();
    }

    public static String getDeviceInfo() {
        return "imei=" + Environment.deviceId + "&model=" + deviceModel() + "&os=" + Build.VERSION.RELEASE;
    }

    public static String getSessionCookie() {
        return "";
    }

    private static String deviceModel() {
        return Build.MODEL == null ? "" : Build.MODEL;
    }

    void report(String cmd, PushMessage msg, String info) {
        report(cmd, msg == null ? WnsError.DECODE_FAIL : msg.wnsCode, info);
    }

    void report(String cmd, Integer errCode, String info) {
        Logger.info("Report", "cmd=" + cmd + ", seq=" + getSeqNo() + ", code=" + errCode + ", " + info);
    }

    /**
     * Adds request attributes sent beside the body; the base adds none.
     */
    protected void fillAttribute(UniAttribute ua) {
    }

    protected Codec createCodec() {
        return new Codec();
    }

    /**
     * A fixed frame to send in place of an encoded one; the base has none.
     */
    public byte[] buildPingPacket(long seqNo, boolean randuse) {
        return null;
    }

    abstract void onSuccess(PushMessage pushMessage);

    abstract void onFailure(int errCode, String errMsg);

    abstract byte[] buildBusiData();

    /**
     * The whole upstream frame, or null when there is no body or encoding fails.
     */
    public byte[] encode() {
        byte[] ping = buildPingPacket(getSeqNo(), false);
        if (ping != null) {
            return ping;
        }

        byte[] body = buildBusiData();
        if (body == null) {
            return null;
        }

        UniAttribute ua = new UniAttribute();
        fillAttribute(ua);
        Codec codec = createCodec();

        UpStreamPacker packer = new UpStreamPacker();
        packer.seq = getSeqNo();
        packer.appId = getAppId();
        packer.userUin = String.valueOf(uin);
        packer.extraData = command == null ? null : command.getBytes(StandardCharsets.UTF_8);
        packer.encryptType = codec.getEncryptType();
        packer.flag = (byte) (compress ? 1 : 0);
        packer.originalLength = body.length;
        // An encrypted codec sends ssoSeq 0; the handshake codec sends the seq and so no session.
        // The uid (a bound user id, or the push token) goes out as the request's uin string when set.
        packer.payload = packer.encode(body, compress, ua, uid != null ? uid : String.valueOf(uin), codec.isEncrypt() ? 0 : getSeqNo(),
                codec.isEncrypt(), codec.getSessionData(uin), deviceModel(), Environment.deviceId);
        if (packer.payload == null) {
            return null;
        }
        return packer.pack();
    }

    /**
     * Takes the decoded reply: null is a decode failure, a nonzero wnsCode a server-side failure.
     */
    public void onReply(PushMessage msg) {
        if (msg == null) {
            onFailure(WnsError.DECODE_FAIL, WnsError.getErrorMessage(WnsError.DECODE_FAIL));
        } else if (msg.wnsCode != 0) {
            String errMsg = msg.tlv == null || msg.tlv.length() == 0 ? WnsError.getErrorMessage(msg.wnsCode) : msg.tlv;
            onFailure(msg.wnsCode, errMsg);
        } else {
            onSuccess(msg);
        }
    }

    /**
     * A failure before any reply: timeout, broken connection or encoding.
     */
    public void onError(int code, String msg) {
        onFailure(code, msg);
    }

    public static PushMessage decodeReply(BasePacket frame) {
        return frame == null ? null : (PushMessage) WupCodec.decode(PushMessage.class, frame.payload);
    }
}
