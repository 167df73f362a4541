package ralraro.config;

/**
 * The kind of network the client is on, as sent in the client info (byte value).
 */
public enum NetworkType {
    Unknown(0), WIFI(1), MOBILE(2);

    private final byte value;

    NetworkType(int value) {
        this.value = (byte) value;
    }

    public byte value() {
        return value;
    }
}
