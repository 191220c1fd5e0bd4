/*
 * Stacks an ImageView cursor on top of a full-size RtcView and positions it with translations. The
 * position combines the last hotspot from onCursorChanged with the last mouse fraction from
 * onMouseMove; whichever one changes, placeCursor recomputes both axes from the RtcView's current
 * viewport.
 */
package com.welvavia.rtc.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * A remote screen (its RtcView child) with the remote mouse cursor drawn over it.
 */
public class RemoteControlView extends FrameLayout {
    private final RtcView mRtcView;
    private final ImageView mCursorView;
    /**
     * Hotspot and mouse fields persist between calls so either event can reposition the cursor on
     * its own.
     */
    private int mHotspotX;
    private int mHotspotY;
    private float mMouseX;
    private float mMouseY;

    public RemoteControlView(Context context) {
        this(context, null);
    }

    public RemoteControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRtcView = new RtcView(context);
        addView(mRtcView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mCursorView = new ImageView(context);
        mCursorView.setVisibility(GONE);
        addView(mCursorView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public RtcView getRtcView() {
        return mRtcView;
    }

    /**
     * Shows the cursor bitmap with its hotspot (bitmap pixels) at the mouse position; null hides
     * the cursor. May be called from any thread.
     */
    public void onCursorChanged(Bitmap cursor, int hotspotX, int hotspotY) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Reposts itself to the UI thread, since the ImageView may only be changed there.
            post(() -> onCursorChanged(cursor, hotspotX, hotspotY));
            return;
        }
        mHotspotX = hotspotX;
        mHotspotY = hotspotY;
        mCursorView.setImageBitmap(cursor);
        mCursorView.setVisibility(cursor == null ? GONE : VISIBLE);
        placeCursor();
    }

    /**
     * Moves the cursor to x, y, fractions (0..1) of the RtcView's viewport.
     */
    public void onMouseMove(float x, float y) {
        mMouseX = x;
        mMouseY = y;
        placeCursor();
    }

    private void placeCursor() {
        // The ImageView sits at the frame's top-left, so the translation is its absolute position:
        // with RtcView left 0, viewport x 0, width 640, mouse x 0.5 and hotspot 4, it is 0 + 0 +
        // 320 - 4 = 316.
        mCursorView.setTranslationX(mRtcView.getLeft() + mRtcView.getViewPortX() + mMouseX * mRtcView.getViewPortWidth() - mHotspotX);
        mCursorView.setTranslationY(mRtcView.getTop() + mRtcView.getViewPortY() + mMouseY * mRtcView.getViewPortHeight() - mHotspotY);
    }
}
