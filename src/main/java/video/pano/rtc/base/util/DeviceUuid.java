/*
 * Reads the id from a private preferences file and, when it is absent, generates a random UUID and
 * stores it.
 */
package video.pano.rtc.base.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random device id, created once and kept in the app's SharedPreferences across runs.
 */
public final class DeviceUuid {
    private static final String PREFS_NAME = "panortc-device";
    private static final String KEY_DEVICE_ID = "device_id";

    private DeviceUuid() {
    }

    /**
     * synchronized so two first calls cannot create two ids. apply writes to disk later, but the
     * in-memory preferences already return the value to later calls in this process.
     */
    public static synchronized String getDeviceID(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = sp.getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            sp.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }
}
