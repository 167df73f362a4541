package ralraro.cmd;

import java.io.Serializable;

/**
 * The server's ask for the service log, carried by a "wns.logupload" push item.
 */
public class LogUploadRequest implements Serializable {
    private static final long serialVersionUID = 1L;
}
