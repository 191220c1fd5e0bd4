// Stand-in for the media layer's SurfaceTextureHelper (outside code that cannot be had here); no GL texture.
package video.pano;

/** Capture helper that a VideoCapturer is initialized with; holds nothing here. */
public class SurfaceTextureHelper {
    private SurfaceTextureHelper() {
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }
}
