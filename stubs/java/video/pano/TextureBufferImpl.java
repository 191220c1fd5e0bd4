// Stand-in for the media layer's TextureBufferImpl (outside code that cannot be had here). No GL context exists here, so
// what a texture holds is kept as I420 pixels; a buffer made for another texture of the same frame (a filter's output)
// shares them, since nothing here can draw into a texture.
package video.pano;

/** A frame held in the GL texture id, with a reference count. */
public class TextureBufferImpl implements VideoFrame.TextureBuffer {
    private final int mWidth;
    private final int mHeight;
    private final int mId;
    private final VideoFrame.I420Buffer mPixels;
    private int mRefCount = 1;

    /** Takes over one reference to pixels, the texture's content. */
    public TextureBufferImpl(int width, int height, int id, VideoFrame.I420Buffer pixels) {
        mWidth = width;
        mHeight = height;
        mId = id;
        mPixels = pixels;
    }

    @Override
    public TextureBufferImpl withTextureId(int id) {
        mPixels.retain();
        return new TextureBufferImpl(mWidth, mHeight, id, mPixels);
    }

    @Override
    public int getTextureId() {
        return mId;
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    /** The texture's pixels, with one more reference for the caller. */
    @Override
    public VideoFrame.I420Buffer toI420() {
        return mPixels.toI420();
    }

    @Override
    public void retain() {
        mRefCount++;
    }

    @Override
    public void release() {
        if (--mRefCount == 0) {
            mPixels.release();
        }
    }
}
