// Stand-in for the media layer's VideoFrame (outside code that cannot be had here).
package video.pano;

import java.nio.ByteBuffer;

/** A video frame: a pixel buffer with its rotation and capture time. */
public class VideoFrame {
    /** Pixel data with a reference count. */
    public interface Buffer {
        int getWidth();

        int getHeight();

        I420Buffer toI420();

        void retain();

        void release();
    }

    /** Planar YUV 4:2:0 pixel data. */
    public interface I420Buffer extends Buffer {
        ByteBuffer getDataY();

        ByteBuffer getDataU();

        ByteBuffer getDataV();

        int getStrideY();

        int getStrideU();

        int getStrideV();
    }

    /** Pixels held in a GL texture. */
    public interface TextureBuffer extends Buffer {
        int getTextureId();

        /** A buffer of the same frame held in texture id, such as a filter's output. */
        TextureBuffer withTextureId(int id);
    }

    private final Buffer mBuffer;
    private final int mRotation;
    private final long mTimestampNs;

    public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
        mBuffer = buffer;
        mRotation = rotation;
        mTimestampNs = timestampNs;
    }

    public Buffer getBuffer() {
        return mBuffer;
    }

    public int getRotation() {
        return mRotation;
    }

    public long getTimestampNs() {
        return mTimestampNs;
    }

    /** Width after rotation: the buffer's height for 90 and 270 degrees. */
    public int getRotatedWidth() {
        return mRotation % 180 == 0 ? mBuffer.getWidth() : mBuffer.getHeight();
    }

    public int getRotatedHeight() {
        return mRotation % 180 == 0 ? mBuffer.getHeight() : mBuffer.getWidth();
    }

    public void retain() {
        mBuffer.retain();
    }

    public void release() {
        mBuffer.release();
    }
}
