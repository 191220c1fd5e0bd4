// Stand-in for the media layer's VideoCapturer (outside code that cannot be had here).
package video.pano;

import android.content.Context;

/** A video source that hands frames to its CapturerObserver. */
public interface VideoCapturer {
    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver);

    void startCapture(int width, int height, int framerate);

    void changeCaptureFormat(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void dispose();
}
