package ralraro.config;

import java.util.Map;

/**
 * Reads values of one config snapshot.
 */
public class ConfigReader {
    private final Map<String, String> configs;

    public ConfigReader(Map<String, String> configs) {
        this.configs = configs;
    }

    /**
     * 0 when the key is absent or not a number.
     */
    public long getLong(String key) {
        return getLong(key, 0L);
    }

    public long getLong(String key, long defaultValue) {
        String value = configs.get(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
