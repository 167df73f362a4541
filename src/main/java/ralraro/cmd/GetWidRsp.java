package ralraro.cmd;

import java.io.Serializable;

/**
 * encodedB2 is a B2Rsp, AES-encrypted with the agreed key when serverPublicKey is set.
 */
public class GetWidRsp implements Serializable {
    private static final long serialVersionUID = 1L;

    public long wid;
    public byte[] serverPublicKey;
    public byte[] encodedB2;
}
