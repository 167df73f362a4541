/*
 * Serializable request for the addresses to speed-test, carrying an ipPrinciple byte like
 * ClientInfo's.
 */
package ralraro.cmd;

import java.io.Serializable;

public class GetTestSpeedIpListReq implements Serializable {
    private static final long serialVersionUID = 1L;

    public byte ipPrinciple;

    public GetTestSpeedIpListReq(byte ipPrinciple) {
        this.ipPrinciple = ipPrinciple;
    }
}
