/*
 * Reads the device's ANDROID_ID once, at class initialisation, and keeps it in a constant.
 */
package ralraro.env;

import android.content.Context;
import android.provider.Settings;

import com.tencent.base.Global;

public final class Environment {
    /** The device's ANDROID_ID, or "unknown" when it cannot be read. */
    public static final String deviceId = readDeviceId();

    private Environment() {
    }

    private static String readDeviceId() {
        Context context = Global.getContext();
        // If Global has no context when the class loads, the final field stays "unknown" for the
        // whole process.
        String id = context == null ? null
                : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "unknown";
    }
}
