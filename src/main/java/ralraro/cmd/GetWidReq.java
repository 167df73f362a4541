package ralraro.cmd;

import java.io.Serializable;

public class GetWidReq implements Serializable {
    private static final long serialVersionUID = 1L;

    // null when no key agreement is possible; the B2 then comes back unencrypted
    public byte[] clientPublicKey;
    public String deviceInfo;
}
