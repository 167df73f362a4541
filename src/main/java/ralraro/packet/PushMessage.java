package ralraro.packet;

import java.io.Serializable;

/**
 * A downstream message: the reply to a request (seqNo matches it) or a server push.
 */
public class PushMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    public long uin;
    public int seqNo;
    public String command;
    public int wnsCode;
    public int bizCode;
    public byte[] busiBuff;
    // an encoded UniAttribute, e.g. the config of a heartbeat reply
    public byte[] extraBuff;
    // error text that goes with a nonzero wnsCode
    public String tlv;

    public PushMessage() {
    }
}
