package ralraro.cmd;

import java.io.Serializable;

public class RedirectIp implements Serializable {
    private static final long serialVersionUID = 1L;

    // IPv4 address as a big-endian int
    public int ip;
    public short port;
}
