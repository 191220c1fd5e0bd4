package video.pano.rtc.video;

import java.nio.ByteBuffer;

/**
 * Callback for an ARGB frame. Advance rows by stride, not by width.
 */
public interface ISnapShot {
    /**
     * onSnapShot
     * @param argb data
     * @param w width
     * @param h height
     * @param stride row stride
     */
    void onSnapShot(ByteBuffer argb, int w, int h, int stride);
}
