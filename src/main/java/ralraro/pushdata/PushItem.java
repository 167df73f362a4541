package ralraro.pushdata;

import java.io.Serializable;

/**
 * One item of a server push; a cmd routes it to a registered handler, else it goes to the app.
 */
public class PushItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public String cmd;
    public long addTime;
    public byte[] data;

    public PushItem() {
    }

    public PushItem(String cmd, long addTime, byte[] data) {
        this.cmd = cmd;
        this.addTime = addTime;
        this.data = data;
    }
}
