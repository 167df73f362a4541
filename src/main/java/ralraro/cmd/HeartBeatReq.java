/*
 * Serializable heartbeat request that bundles the low 32 bits of the last push time, the client's
 * network and foreground state, and a confScene byte.
 */
package ralraro.cmd;

import java.io.Serializable;

public class HeartBeatReq implements Serializable {
    private static final long serialVersionUID = 1L;

    // low 32 bits of the last push time
    public int lastPushTime;
    public ClientInfo clientInfo;
    public byte confScene;

    public HeartBeatReq(int lastPushTime, ClientInfo clientInfo, byte confScene) {
        this.lastPushTime = lastPushTime;
        this.clientInfo = clientInfo;
        this.confScene = confScene;
    }
}
