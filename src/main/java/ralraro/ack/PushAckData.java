/*
 * Serializable record of one push's ack id, ack message, need-ack flag and push message id, all
 * set by the constructor and publicly writable.
 */
package ralraro.ack;

import java.io.Serializable;

public class PushAckData implements Serializable {
    private static final long serialVersionUID = 1L;

    public long ackId;
    public String ackMsg;
    // 1 when the business asked for an ack, else 0
    public byte needAck;
    public String pushMsgId;

    public PushAckData(long ackId, String ackMsg, byte needAck, String pushMsgId) {
        this.ackId = ackId;
        this.ackMsg = ackMsg;
        this.needAck = needAck;
        this.pushMsgId = pushMsgId;
    }
}
