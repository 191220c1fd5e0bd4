// Stand-in for the media layer's CapturerObserver (outside code that cannot be had here).
package video.pano;

/** Receives a capturer's start, stop and frames. */
public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);
}
