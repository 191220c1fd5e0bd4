/*
 * Software video render. onFrame converts each frame to RGB on the caller's thread, stores it in a
 * bitmap and posts a redraw, and onDraw then scales the bitmap into the viewport rectangle. The
 * zoom, pan, scaling type and ratio setters and onSizeChanged all recompute the viewport through
 * updateViewPort. The bitmap and viewport fields are only touched under the view's lock, so frames
 * may arrive on any thread while drawing runs on the UI thread. Touches go to the listener set
 * with setRtcTouchListener when one is set.
 */
package com.welvavia.rtc.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.nio.ByteBuffer;

import video.pano.VideoFrame;

/**
 * Shows video frames. It keeps the last frame as a bitmap and the viewport, the area of the view
 * (in view pixels) the frame is drawn into, black around it. The viewport follows the scaling type
 * and ratio, a pinch zoom of 1 to 4 times and a pan; while it is not larger than the view it stays
 * centred.
 */
public class RtcView extends View implements IVideoRender {
    /**
     * Bounds that setScalingRatioWithFocus clamps the zoom to.
     */
    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 4f;

    /**
     * updateViewPort treats only SCALE_ASPECT_ADJUST specially; this default and every other type
     * stretch the frame to the full view size.
     */
    private ScalingType mScalingType = ScalingType.SCALE_ASPECT_FIT;
    private ScalingRatio mScalingRatio = ScalingRatio.SCALE_RATIO_FIT;
    private boolean mMirror;
    private View.OnTouchListener mTouchListener;

    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Reused by every onDraw call so that drawing allocates nothing.
     */
    private final Rect mViewPort = new Rect();
    private Bitmap mBitmap;
    /**
     * Rotated frame size, 0 until the first frame arrives; while it is 0, updateViewPort leaves
     * the viewport untouched.
     */
    private int mFrameWidth;
    private int mFrameHeight;
    private float mZoom = MIN_ZOOM;
    /** Offset of the viewport centre from the view centre. */
    private float mPanX;
    private float mPanY;
    /**
     * The position can be negative once zoom makes the viewport larger than the view.
     */
    private int mViewPortX;
    private int mViewPortY;
    private int mViewPortWidth;
    private int mViewPortHeight;

    public RtcView(Context context) {
        super(context);
    }

    public RtcView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Keeps the frame's picture, turned into RGB, for redrawFrame and draws it.
     */
    @Override
    public void onFrame(VideoFrame frame) {
        // toI420 gives planar YUV whatever the source buffer type; it is released once its pixels
        // are copied into argb.
        VideoFrame.I420Buffer buffer = frame.getBuffer().toI420();
        int width = buffer.getWidth();
        int height = buffer.getHeight();
        int[] argb = toArgb(buffer);
        // Released before taking the lock, so the buffer is not held while drawing waits.
        buffer.release();
        synchronized (this) {
            // A new bitmap is allocated only when the frame size changes; otherwise the pixels are
            // overwritten in place.
            if (mBitmap == null || mBitmap.getWidth() != width || mBitmap.getHeight() != height) {
                mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            mBitmap.setPixels(argb, 0, width, 0, 0, width, height);
            // The rotated size decides the viewport's aspect ratio.
            mFrameWidth = frame.getRotatedWidth();
            mFrameHeight = frame.getRotatedHeight();
            // Recomputed under the same lock as the bitmap swap, so onDraw never sees a new frame
            // size with an old viewport.
            updateViewPort();
        }
        redrawFrame();
    }

    @Override
    public synchronized void setScalingType(ScalingType scalingType) {
        // Nothing is invalidated here, so the new viewport shows on the next onFrame or
        // redrawFrame.
        mScalingType = scalingType;
        updateViewPort();
    }

    @Override
    public ScalingType getScalingType() {
        return mScalingType;
    }

    @Override
    public void setMirror(boolean mirror) {
        // Not synchronized and no redraw is posted; onDraw reads the new value the next time it
        // runs.
        mMirror = mirror;
    }

    @Override
    public boolean getMirror() {
        return mMirror;
    }

    /**
     * Resets zoom and pan.
     */
    public synchronized void setScalingRatio(ScalingRatio scalingRatio) {
        mScalingRatio = scalingRatio;
        // A ratio change starts again from no zoom and a centred viewport.
        mZoom = MIN_ZOOM;
        mPanX = 0;
        mPanY = 0;
        updateViewPort();
    }

    /**
     * Multiplies the zoom by factor (kept within 1..4) so that the content under the focus point
     * (view pixels) stays in place.
     */
    public synchronized void setScalingRatioWithFocus(float factor, int focusX, int focusY) {
        // Example: zoom 3 times factor 2 gives 6, which is clamped to 4, so scale becomes 4/3 and
        // the pan below grows by the same 4/3.
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, mZoom * factor));
        float scale = zoom / mZoom;
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // Scales the distance from the focus point to the viewport centre. Example: view width
        // 1080 (centre 540), pan 0, focus 270, scale 2 gives panX = 270 + 270 * 2 - 540 = 270. The
        // viewport centre moves to 810, so the content under x 270 stays there.
        mPanX = focusX + (centerX + mPanX - focusX) * scale - centerX;
        mPanY = focusY + (centerY + mPanY - focusY) * scale - centerY;
        mZoom = zoom;
        updateViewPort();
    }

    /**
     * Moves the content by dx, dy view pixels, as far as it still covers the view.
     */
    public synchronized void setMovingDistance(int dx, int dy) {
        // updateViewPort clamps the result. While the viewport is not larger than the view, the
        // limit is 0 and the pan snaps back to centre.
        mPanX += dx;
        mPanY += dy;
        updateViewPort();
    }

    public synchronized int getViewPortWidth() {
        return mViewPortWidth;
    }

    public synchronized int getViewPortHeight() {
        return mViewPortHeight;
    }

    /** Left edge of the viewport in view pixels. */
    synchronized int getViewPortX() {
        return mViewPortX;
    }

    /** Top edge of the viewport in view pixels. */
    synchronized int getViewPortY() {
        return mViewPortY;
    }

    /**
     * Draws the view again with the current viewport. May be called on any thread.
     */
    public void redrawFrame() {
        postInvalidate();
    }

    /**
     * The last frame scaled into the viewport, flipped left-right while mirrored, black around it.
     */
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Drawn first so the area outside the viewport, and the whole view before any frame
        // arrives, is black.
        canvas.drawColor(Color.BLACK);
        if (mBitmap == null) {
            return;
        }
        mViewPort.set(mViewPortX, mViewPortY, mViewPortX + mViewPortWidth, mViewPortY + mViewPortHeight);
        canvas.save();
        if (mMirror) {
            // Flips around the viewport's vertical centre line, so the mirrored picture stays
            // inside the same rectangle.
            canvas.scale(-1, 1, mViewPort.exactCenterX(), 0);
        }
        // A null source rectangle draws the whole bitmap stretched to the viewport; the paint's
        // filter flag smooths the scaling.
        canvas.drawBitmap(mBitmap, null, mViewPort, mPaint);
        // Undoes the mirror transform so nothing else drawn on this canvas is flipped.
        canvas.restore();
    }

    /** The buffer's pixels as opaque ARGB, by the BT.601 conversion of limited-range YUV. */
    private static int[] toArgb(VideoFrame.I420Buffer buffer) {
        int width = buffer.getWidth();
        int height = buffer.getHeight();
        ByteBuffer dataY = buffer.getDataY();
        ByteBuffer dataU = buffer.getDataU();
        ByteBuffer dataV = buffer.getDataV();
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Luma is offset by 16 and scaled by 298/256; the +128 rounds the later >>8.
                // Example: Y 235 gives c = 298 * 219 + 128 = 65390, and 65390 >> 8 = 255 (white)
                // when U = V = 128; Y 16 gives 128 >> 8 = 0.
                int c = 298 * ((dataY.get(y * buffer.getStrideY() + x) & 0xFF) - 16) + 128;
                // Chroma has half the resolution in both directions, so x/2 and y/2 make each 2x2
                // block of pixels share one U and one V sample, each plane with its own stride.
                int d = (dataU.get(y / 2 * buffer.getStrideU() + x / 2) & 0xFF) - 128;
                int e = (dataV.get(y / 2 * buffer.getStrideV() + x / 2) & 0xFF) - 128;
                // The sums can leave 0..255 for saturated colours, so each channel is clamped
                // before packing.
                argb[y * width + x] = Color.rgb(clamp((c + 409 * e) >> 8), clamp((c - 100 * d - 208 * e) >> 8),
                        clamp((c + 516 * d) >> 8));
            }
        }
        return argb;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /**
     * A null listener clears it.
     */
    public void setRtcTouchListener(View.OnTouchListener listener) {
        mTouchListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A set listener replaces the default handling entirely, and its return value decides
        // whether the touch is consumed.
        if (mTouchListener != null) {
            return mTouchListener.onTouch(this, event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        synchronized (this) {
            // Taken under the lock because updateViewPort writes the fields onDraw reads.
            updateViewPort();
        }
    }

    /**
     * Example: a 640x360 frame in a 1080x1920 view with SCALE_ASPECT_ADJUST gives 1080x607 at
     * (0, 656).
     */
    private void updateViewPort() {
        int w = getWidth();
        int h = getHeight();
        if (mFrameWidth == 0 || mFrameHeight == 0) {
            return;
        }
        float baseWidth = w;
        float baseHeight = h;
        // SCALE_RATIO_ORIGINAL uses the frame's own pixel size whatever the scaling type is.
        if (mScalingRatio == ScalingRatio.SCALE_RATIO_ORIGINAL) {
            baseWidth = mFrameWidth;
            baseHeight = mFrameHeight;
        } else if (mScalingType == ScalingType.SCALE_ASPECT_ADJUST) {
            // The aspect ratios are compared by cross-multiplying in long, which avoids division
            // and int overflow on large sizes. Equal ratios take the first branch.
            if ((long) w * mFrameHeight <= (long) h * mFrameWidth) {
                baseHeight = (float) mFrameHeight * w / mFrameWidth;
            } else {
                baseWidth = (float) mFrameWidth * h / mFrameHeight;
            }
        }
        // Truncated to whole pixels, which is why a base height of 607.5 becomes 607.
        mViewPortWidth = (int) (baseWidth * mZoom);
        mViewPortHeight = (int) (baseHeight * mZoom);
        // The pan limit is half the amount the viewport exceeds the view, and 0 when it does not
        // exceed it, which keeps a small viewport centred.
        float maxPanX = Math.max(0, (mViewPortWidth - w) / 2f);
        float maxPanY = Math.max(0, (mViewPortHeight - h) / 2f);
        mPanX = Math.max(-maxPanX, Math.min(maxPanX, mPanX));
        mPanY = Math.max(-maxPanY, Math.min(maxPanY, mPanY));
        // Centred position plus pan. Example: (1920 - 607) / 2 = 656.5 truncates to 656.
        mViewPortX = (int) ((w - mViewPortWidth) / 2f + mPanX);
        mViewPortY = (int) ((h - mViewPortHeight) / 2f + mPanY);
    }
}
