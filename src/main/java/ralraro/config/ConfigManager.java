package ralraro.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ralraro.packet.ConfigInfoRsp;

/**
 * Holds the config the server last sent with a heartbeat, with its digest and update flags.
 */
public class ConfigManager {
    private static final ConfigManager instance = new ConfigManager();

    private Map<String, String> configs = new HashMap<String, String>();
    private String digest = "";
    private int updateFlags = 0;

    public static ConfigManager getInstance() {
        return instance;
    }

    private ConfigManager() {
    }

    /**
     * Never null; reads the config as it is now.
     */
    public synchronized ConfigReader getConfig() {
        return new ConfigReader(configs);
    }

    public synchronized int getUpdateFlags() {
        return updateFlags;
    }

    public synchronized String getConfigDigest() {
        return digest;
    }

    /**
     * Replaces the config with the one in rsp.
     */
    public synchronized void update(ConfigInfoRsp rsp) {
        configs = rsp.configs != null ? new HashMap<String, String>(rsp.configs) : new HashMap<String, String>();
        digest = rsp.digest;
        updateFlags = rsp.updateFlags;
    }

    public synchronized Map<String, String> getAll() {
        return Collections.unmodifiableMap(configs);
    }
}
