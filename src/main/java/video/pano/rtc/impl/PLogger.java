/*
 * A thin static layer over android.util.Log that passes the tag and message through unchanged at
 * info, debug, warning and error levels; the n* methods only prefix the message. initLogger stores
 * the application context and logs the package name once for each distinct application context.
 * None of the log methods read that context.
 */
package video.pano.rtc.impl;

import android.content.Context;
import android.util.Log;

/**
 * SDK logging to android.util.Log. The n* variants log at the same levels, with their message
 * marked as coming from the native side.
 */
public final class PLogger {
    private static final String TAG = "PLogger";
    private static final String NATIVE_PREFIX = "[native] ";
    /**
     * Holds the application context rather than the caller's, so this static reference does not
     * retain an activity.
     */
    private static Context sContext;

    private PLogger() {
    }

    /**
     * May be called repeatedly; only the first call for a given application context sets up.
     */
    public static synchronized void initLogger(Context context) {
        Context appContext = context.getApplicationContext();
        // Reference comparison: a later call from any component of the same app finds the same
        // application context and returns without logging.
        if (appContext == sContext) {
            return;
        }
        sContext = appContext;
        Log.i(TAG, "logger initialized for " + appContext.getPackageName());
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void ni(String tag, String msg) {
        Log.i(tag, NATIVE_PREFIX + msg);
    }

    public static void nw(String tag, String msg) {
        Log.w(tag, NATIVE_PREFIX + msg);
    }

    public static void ne(String tag, String msg) {
        Log.e(tag, NATIVE_PREFIX + msg);
    }
}
