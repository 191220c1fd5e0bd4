/*
 * Helpers for the Android main thread, which is detected by comparing the current Looper with the
 * main Looper.
 */
package video.pano.rtc.base.thread;

import android.os.Handler;
import android.os.Looper;

public final class ThreadUtils {
    private ThreadUtils() {
    }

    public static boolean runningOnUiThread() {
        // A thread without a Looper gets null here, which never equals the main Looper.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Runs the task at once when called on the main thread, otherwise posts it to the main looper.
     */
    public static void runOnUiThread(Runnable task) {
        if (runningOnUiThread()) {
            task.run();
        } else {
            // A new Handler is made on each call; the task runs later, in order with other work
            // posted to the main thread.
            new Handler(Looper.getMainLooper()).post(task);
        }
    }
}
