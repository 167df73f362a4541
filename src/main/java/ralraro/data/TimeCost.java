/*
 * Serializable record of one speed test's per-step durations in milliseconds: connect, write,
 * header read and read, each set once by the constructor.
 */
package ralraro.data;

import java.io.Serializable;

/**
 * Milliseconds spent in each step of one speed test.
 */
public class TimeCost implements Serializable {
    private static final long serialVersionUID = 1L;

    public long connectTime;
    public long writeTime;
    public long headerReadTime;
    public long readTime;

    public TimeCost(long connectTime, long writeTime, long headerReadTime, long readTime) {
        this.connectTime = connectTime;
        this.writeTime = writeTime;
        this.headerReadTime = headerReadTime;
        this.readTime = readTime;
    }
}
