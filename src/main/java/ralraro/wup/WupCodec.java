package ralraro.wup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Turns the protocol structs into bytes and back with Java serialization. Uses no Android or
 * logging classes, so the server stand-in can run it in a plain JVM.
 */
public final class WupCodec {

    private static volatile String lastErrorMessage = "";

    private WupCodec() {
    }

    /**
     * Returns an empty array for null, or when the struct cannot be serialized (the reason is kept
     * for getLastErrorMessage).
     */
    public static byte[] encode(Object struct) {
        if (struct == null) {
            return new byte[0];
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(struct);
            oos.close();
            return baos.toByteArray();
        } catch (Exception e) {
            lastErrorMessage = "encode " + struct.getClass().getName() + " failed: " + e;
            return new byte[0];
        }
    }

    /**
     * Returns null for null or empty data, a decode failure, or an object that is not of class c.
     */
    public static Object decode(Class c, byte[] data) {
        if (data == null || data.length == 0) {
            lastErrorMessage = "decode " + c.getName() + " failed: no data";
            return null;
        }
        try {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
            Object obj = ois.readObject();
            ois.close();
            if (!c.isInstance(obj)) {
                lastErrorMessage = "decode " + c.getName() + " failed: got "
                        + (obj == null ? "null" : obj.getClass().getName());
                return null;
            }
            return obj;
        } catch (Exception e) {
            lastErrorMessage = "decode " + c.getName() + " failed: " + e;
            return null;
        }
    }

    public static String getLastErrorMessage() {
        return lastErrorMessage;
    }
}
