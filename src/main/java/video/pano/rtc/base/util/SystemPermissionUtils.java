/*
 * Compares a fixed list of manifest permissions with what the running process holds. It either
 * returns the ones not granted or logs each one through PLogger.w. checkSelfPermission only loops
 * over checkPermission's result, and neither method asks the user for anything.
 */
package video.pano.rtc.base.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

import video.pano.rtc.impl.PLogger;

/**
 * Checks the permissions the SDK needs; the list is the one in the library's AndroidManifest.xml.
 */
public final class SystemPermissionUtils {
    private static final String TAG = "SystemPermissionUtils";
    /**
     * The order here is the order of the returned list, and every entry added here is reported by
     * both methods whenever it is not held.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.INTERNET,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    private SystemPermissionUtils() {
    }

    /**
     * @return the needed permissions that are not granted (empty when all are)
     */
    public static List<String> checkPermission(Context context) {
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            // Checks against this process's own pid and uid at call time; any result other than
            // PERMISSION_GRANTED counts as missing.
            if (context.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    /**
     * Logs each needed permission that is not granted.
     */
    public static void checkSelfPermission(Context context) {
        for (String permission : checkPermission(context)) {
            PLogger.w(TAG, "permission not granted: " + permission);
        }
    }
}
