package ralraro.cipher;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class CipherUtil {
    private CipherUtil() {
    }

    /**
     * AES/ECB/PKCS5Padding decryption of len bytes of data from offset, with key as the AES key.
     */
    public static byte[] decrypt(byte[] data, int offset, int len, byte[] key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data, offset, len);
    }
}
