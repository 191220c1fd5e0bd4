// Stand-in for the media layer's JavaI420Buffer (outside code that cannot be had here).
package video.pano;

import java.nio.ByteBuffer;

/** I420 pixels in three direct ByteBuffers; strides are width and (width + 1) / 2. */
public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int mWidth;
    private final int mHeight;
    private final ByteBuffer mDataY;
    private final ByteBuffer mDataU;
    private final ByteBuffer mDataV;
    private int mRefCount = 1;

    private JavaI420Buffer(int width, int height) {
        mWidth = width;
        mHeight = height;
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        mDataY = ByteBuffer.allocateDirect(width * height);
        mDataU = ByteBuffer.allocateDirect(chromaWidth * chromaHeight);
        mDataV = ByteBuffer.allocateDirect(chromaWidth * chromaHeight);
    }

    /** A zero-filled buffer with a reference count of 1. */
    public static JavaI420Buffer allocate(int width, int height) {
        return new JavaI420Buffer(width, height);
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    @Override
    public ByteBuffer getDataY() {
        return mDataY;
    }

    @Override
    public ByteBuffer getDataU() {
        return mDataU;
    }

    @Override
    public ByteBuffer getDataV() {
        return mDataV;
    }

    @Override
    public int getStrideY() {
        return mWidth;
    }

    @Override
    public int getStrideU() {
        return (mWidth + 1) / 2;
    }

    @Override
    public int getStrideV() {
        return (mWidth + 1) / 2;
    }

    /** Already I420: returns this buffer with one more reference. */
    @Override
    public VideoFrame.I420Buffer toI420() {
        retain();
        return this;
    }

    @Override
    public void retain() {
        mRefCount++;
    }

    /** The memory itself is left to the garbage collector. */
    @Override
    public void release() {
        mRefCount--;
    }
}
