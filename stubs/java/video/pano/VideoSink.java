// Stand-in for the media layer's VideoSink (outside code that cannot be had here).
package video.pano;

/** Receives video frames. */
public interface VideoSink {
    void onFrame(VideoFrame frame);
}
