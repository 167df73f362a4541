/*
 * Serializable reply listing the IpEntry addresses, each with domain, IPv4 and port, to
 * speed-test.
 */
package ralraro.cmd;

import ralraro.data.IpEntry;

import java.io.Serializable;
import java.util.ArrayList;

public class GetTestSpeedIpListRsp implements Serializable {
    private static final long serialVersionUID = 1L;

    public ArrayList<IpEntry> ipList;
}
