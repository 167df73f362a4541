package ralraro.protocol;

import java.io.Serializable;
import java.util.Map;

/**
 * The session key a request travels under; keyType is a BasePacket.SessionKeyType value.
 */
public class SessionData implements Serializable {
    private static final long serialVersionUID = 1L;

    public int keyType;
    public byte[] key;
    public Map<String, byte[]> extra;

    public SessionData(int keyType, byte[] key, Map<String, byte[]> extra) {
        this.keyType = keyType;
        this.key = key;
        this.extra = extra;
    }
}
