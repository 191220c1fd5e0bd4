/*
 * Base view for media players: it holds the native handle and shape id in protected fields for
 * subclasses, and declares playback operations (set media URL, stop, status update, resize, close)
 * that do nothing here and are meant to be overridden.
 */
package video.pano.rtc.api;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 继承这个实现接口规范
 *
 */
public class PanoPlayerView extends FrameLayout {
    protected long mNativeHandle;
    protected String mShapeId;

    public PanoPlayerView(Context context) {
        super(context);
    }

    public PanoPlayerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setNativeHandle(long handle) {
        mNativeHandle = handle;
    }

    public void setShapeId(String id) {
        mShapeId = id;
    }
    public String getShapeId() {
        return mShapeId;
    }

    public void setMediaUrl(String url) {
    }

    public void close() {}
    public void stopPlay() {}
    public void updatePlayerStatus(boolean isPlay, float playTS, boolean isRepeat) {}
    public void updateSize() {}
}
