package ralraro.cmd;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Handshake reply; a non-empty list asks the client to move to another address.
 */
public class HandShakeRsp implements Serializable {
    private static final long serialVersionUID = 1L;

    public ArrayList<RedirectIp> redirectIps;
}
