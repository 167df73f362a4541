package ralraro.pushdata;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The business body of a push frame; ackData and ackExtra go back in the push ack.
 */
public class PushPayload implements Serializable {
    private static final long serialVersionUID = 1L;

    public long pushTime;
    public ArrayList<PushItem> items = new ArrayList<PushItem>();
    public String ackData;
    public String ackExtra;

    public PushPayload() {
    }

    public PushPayload(long pushTime, ArrayList<PushItem> items, String ackData, String ackExtra) {
        this.pushTime = pushTime;
        this.items = items;
        this.ackData = ackData;
        this.ackExtra = ackExtra;
    }
}
