package ralraro.cmd;

import java.io.Serializable;

/**
 * The client's network and foreground state, sent with handshakes and heartbeats.
 */
public class ClientInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public byte ipPrinciple;
    public byte apnType;
    public byte isBackground;

    public ClientInfo(byte ipPrinciple, byte apnType, byte isBackground) {
        this.ipPrinciple = ipPrinciple;
        this.apnType = apnType;
        this.isBackground = isBackground;
    }
}
