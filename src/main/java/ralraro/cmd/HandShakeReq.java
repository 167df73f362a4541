package ralraro.cmd;

import java.io.Serializable;

public class HandShakeReq implements Serializable {
    private static final long serialVersionUID = 1L;

    // 1 when the server may redirect the client, else 0
    public int needRedirect;
    public ClientInfo clientInfo;

    public HandShakeReq(int needRedirect, ClientInfo clientInfo) {
        this.needRedirect = needRedirect;
        this.clientInfo = clientInfo;
    }
}
