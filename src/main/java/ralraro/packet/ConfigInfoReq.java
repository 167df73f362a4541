package ralraro.packet;

import java.io.Serializable;

/**
 * Config request carried by a heartbeat; a null digest asks for nothing.
 */
public class ConfigInfoReq implements Serializable {
    private static final long serialVersionUID = 1L;

    public int appId;
    public byte scene;
    public String digest;

    public ConfigInfoReq(int appId, byte scene, String digest) {
        this.appId = appId;
        this.scene = scene;
        this.digest = digest;
    }
}
