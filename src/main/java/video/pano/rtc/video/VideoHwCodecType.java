/*
 * Maps each hardware codec to its MIME string, which mimeType() returns unchanged; H264 is the
 * only constant.
 */
package video.pano.rtc.video;

/**
 * Hardware video codecs, each with the MIME type MediaCodec lists for it.
 */
public enum VideoHwCodecType {
    H264("video/avc");

    private final String mMimeType;

    VideoHwCodecType(String mimeType) {
        mMimeType = mimeType;
    }

    public String mimeType() {
        return mMimeType;
    }
}
