// Stand-in for the media layer's SurfaceTextureHelper (outside code that cannot be had here); no GL texture.
package video.pano;

import android.os.HandlerThread;

/** Capture helper that a VideoCapturer is initialized with; it owns a named thread until dispose(). */
public class SurfaceTextureHelper {
    private final HandlerThread mThread;

    private SurfaceTextureHelper(String threadName) {
        mThread = new HandlerThread(threadName);
        mThread.start();
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName);
    }

    /** Ends the helper's thread. */
    public void dispose() {
        mThread.quit();
    }
}
