/*
 * Holds a config reply: the key/value map, its digest and the update flags. HeartbeatSender passes
 * it to ConfigManager.update when a heartbeat returns CONFIG_UPDATE.
 */
package ralraro.packet;

import java.io.Serializable;
import java.util.HashMap;

public class ConfigInfoRsp implements Serializable {
    private static final long serialVersionUID = 1L;

    public HashMap<String, String> configs;
    public String digest;
    public int updateFlags;

    public ConfigInfoRsp() {
    }

    public ConfigInfoRsp(HashMap<String, String> configs, String digest, int updateFlags) {
        this.configs = configs;
        this.digest = digest;
        this.updateFlags = updateFlags;
    }
}
