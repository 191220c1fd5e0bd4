/*
 * A SurfaceView that relays its SurfaceHolder life cycle to any number of registered Callbacks and
 * tracks whether the surface exists. Touch handling is checked in order: pass-through returns
 * false so nothing is consumed, then a set listener decides, and otherwise SurfaceView's default
 * runs. setTransparent switches the holder's pixel format and media-overlay z-order together.
 */
package com.welvavia.rtc.api;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The surface a whiteboard is drawn on. It reports its surface's life cycle to the added
 * callbacks and hands touches to the whiteboard's listener.
 */
public class RtcWbView extends SurfaceView {
    /**
     * Surface events, on the UI thread.
     */
    public interface Callback {
        void onViewReady(int w, int h);

        void onViewSizeChanged(int w, int h);

        void onViewDestroyed();
    }

    /**
     * CopyOnWriteArrayList lets a callback add or remove callbacks while it is being notified; the
     * running loop keeps iterating over the list as it was when the loop began.
     */
    private final List<Callback> mCallbacks = new CopyOnWriteArrayList<>();
    private boolean mViewReady;
    private boolean mPassThrough;
    private boolean mTransparent;
    private View.OnTouchListener mTouchListener;

    public RtcWbView(Context context) {
        this(context, null);
    }

    public RtcWbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Set before notifying, so a callback that calls isViewReady already sees true.
                mViewReady = true;
                for (Callback callback : mCallbacks) {
                    // The view's current size is passed here; later sizes come from
                    // surfaceChanged.
                    callback.onViewReady(getWidth(), getHeight());
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                for (Callback callback : mCallbacks) {
                    callback.onViewSizeChanged(width, height);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Cleared before notifying, so callbacks see false.
                mViewReady = false;
                for (Callback callback : mCallbacks) {
                    callback.onViewDestroyed();
                }
            }
        });
    }

    public void addCallback(Callback callback) {
        // Duplicates are not filtered: a callback added twice gets every event twice, and
        // removeCallback takes out one occurrence.
        mCallbacks.add(callback);
    }

    public void removeCallback(Callback callback) {
        mCallbacks.remove(callback);
    }

    /**
     * True while the surface exists.
     */
    public boolean isViewReady() {
        return mViewReady;
    }

    /**
     * A null listener clears it.
     */
    public void setRtcTouchListener(View.OnTouchListener listener) {
        mTouchListener = listener;
    }

    /**
     * While true, touches are not consumed, so views beneath get them.
     */
    public void setPassThrough(boolean passThrough) {
        mPassThrough = passThrough;
    }

    /**
     * A transparent view shows what lies beneath its drawing. Takes effect when the surface is
     * created again.
     */
    public void setTransparent(boolean transparent) {
        mTransparent = transparent;
        // TRANSLUCENT and the media-overlay z-order are switched together, so the surface sits
        // above other surfaces while letting what lies beneath show through.
        getHolder().setFormat(transparent ? PixelFormat.TRANSLUCENT : PixelFormat.OPAQUE);
        setZOrderMediaOverlay(transparent);
    }

    public boolean isTransparent() {
        return mTransparent;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Checked before the listener, so in pass-through mode the listener gets no touches
        // either.
        if (mPassThrough) {
            return false;
        }
        if (mTouchListener != null) {
            return mTouchListener.onTouch(this, event);
        }
        return super.onTouchEvent(event);
    }
}
