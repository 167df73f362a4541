/*
 * A serializable value object. Its constructor copies each of its twelve arguments into the public
 * field of the same name, in declaration order, and checks none of them. Null arrays or strings
 * pass through as given.
 */
package ralraro.cmd;

import java.io.Serializable;

/**
 * Push registration of this device.
 */
public class PushRegisterReq implements Serializable {
    private static final long serialVersionUID = 1L;

    public byte[] guid;
    public byte[] bindId;
    public boolean pushEnabled;
    public boolean silent;
    /**
     * silentStart and silentEnd are 16-bit signed values, so a caller holding an int must cast it,
     * and anything above 32767 wraps to a negative number.
     */
    public short silentStart;
    public short silentEnd;
    public String deviceId;
    public int flag;
    public String deviceToken;
    public short scene;
    public String vendorName;
    public String vendorToken;

    public PushRegisterReq(byte[] guid, byte[] bindId, boolean pushEnabled, boolean silent, short silentStart,
                           short silentEnd, String deviceId, int flag, String deviceToken, short scene,
                           String vendorName, String vendorToken) {
        // guid and bindId are kept by reference, so later changes to the caller's arrays show up
        // in this request.
        this.guid = guid;
        this.bindId = bindId;
        this.pushEnabled = pushEnabled;
        this.silent = silent;
        this.silentStart = silentStart;
        this.silentEnd = silentEnd;
        this.deviceId = deviceId;
        this.flag = flag;
        this.deviceToken = deviceToken;
        this.scene = scene;
        this.vendorName = vendorName;
        this.vendorToken = vendorToken;
    }
}
