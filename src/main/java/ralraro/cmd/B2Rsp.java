/*
 * The serializable content that a GetWidRsp's encodedB2 decodes to.
 */
package ralraro.cmd;

import java.io.Serializable;

public class B2Rsp implements Serializable {
    private static final long serialVersionUID = 1L;

    public byte[] b2;
    public byte[] b2Key;
}
