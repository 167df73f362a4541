/*
 * Carries a frame head's flag, retry count, timestamp and reserved bytes. WupRequest holds one as
 * its head field, and its display does not print it.
 */
package ralraro.protocol;

import java.io.Serializable;

public class PacketHead implements Serializable {
    private static final long serialVersionUID = 1L;

    public byte flag;
    public short retryCount;
    public int timestamp;
    public byte[] reserved;

    public PacketHead(byte flag, short retryCount, int timestamp, byte[] reserved) {
        this.flag = flag;
        this.retryCount = retryCount;
        this.timestamp = timestamp;
        this.reserved = reserved;
    }
}
