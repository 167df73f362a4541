/*
 * A serializable holder of a single token string, with serialVersionUID 1.
 */
package ralraro.protocol;

import java.io.Serializable;

public class PushRegisterResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    public String token;
}
