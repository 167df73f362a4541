package ralraro.protocol;

import java.io.Serializable;

/**
 * Client build info; platform 2 is Android.
 */
public class RequestExtra implements Serializable {
    private static final long serialVersionUID = 1L;

    public String build;
    public String version;
    public int platform;
}
