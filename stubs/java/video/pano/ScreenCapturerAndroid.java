// Stand-in for the media layer's ScreenCapturerAndroid (outside code that cannot be had here). It records no screen:
// it delivers blank I420 frames of the requested size on the main looper.
package video.pano;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;

/**
 * Screen capture device. After startCapture it reports onCapturerStarted(true) and then hands a
 * width x height frame to the observer every 1000 / max(fps, 1) ms until stopCapture.
 */
public class ScreenCapturerAndroid implements VideoCapturer {
    private final MediaProjection.Callback mMediaProjectionCallback;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private CapturerObserver mCapturerObserver;
    private int mWidth;
    private int mHeight;
    private int mFps;

    private final Runnable mDeliverFrame = new Runnable() {
        @Override
        public void run() {
            VideoFrame frame = new VideoFrame(JavaI420Buffer.allocate(mWidth, mHeight), 0, System.nanoTime());
            mCapturerObserver.onFrameCaptured(frame);
            frame.release();
            mHandler.postDelayed(this, 1000 / Math.max(mFps, 1));
        }
    };

    /** The permission result is not read: nothing is recorded. */
    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
        mMediaProjectionCallback = mediaProjectionCallback;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        mCapturerObserver = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        changeCaptureFormat(width, height, framerate);
        mCapturerObserver.onCapturerStarted(true);
        mHandler.post(mDeliverFrame);
    }

    /** Later frames use the new size and rate. */
    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
        mWidth = width;
        mHeight = height;
        mFps = framerate;
    }

    /** Stops delivery, then reports onCapturerStopped and the projection's onStop. */
    @Override
    public void stopCapture() throws InterruptedException {
        mHandler.removeCallbacks(mDeliverFrame);
        mCapturerObserver.onCapturerStopped();
        mMediaProjectionCallback.onStop();
    }

    /** Drops the observer; no frame goes out afterwards. */
    @Override
    public void dispose() {
        mHandler.removeCallbacks(mDeliverFrame);
        mCapturerObserver = null;
    }
}
