package ralraro.data;

import java.io.Serializable;

/**
 * A server address to speed-test: its domain, IPv4 address (in an int, most significant byte
 * first) and port.
 */
public class IpEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    public String domain;
    public int ip;
    public int port;

    public IpEntry(String domain, int ip, int port) {
        this.domain = domain;
        this.ip = ip;
        this.port = port;
    }
}
