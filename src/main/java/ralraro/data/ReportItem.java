package ralraro.data;

import java.io.Serializable;

/**
 * The result of speed-testing one address, reported to the server.
 */
public class ReportItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public int resultCode;
    public byte actType;
    public String domain;
    public int ip;
    public int port;
    public String signalInfo;
    public TimeCost timeCost;
    public int headerValue;
}
