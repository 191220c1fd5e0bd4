/*
 * Wraps a GestureDetector and a ScaleGestureDetector and keeps its own state flags on top of them.
 * handleEvent updates the flags for each action, then feeds the velocity tracker and both
 * detectors; the detectors' listeners emit onMove, onScroll and onScale and settle taps. A
 * finished tap is held in mTapPending until one of three things decides it: the detector confirms
 * a single tap, the detector reports a double tap, or the next ACTION_DOWN shows no double tap
 * came. mSwallow silences the rest of a stream whose gesture has already ended.
 */
package video.pano.rtc.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Turns touch events into gestures. Each gesture calls onBegin once, then any number of onMove
 * (one finger), onDrag (one finger after a long press), onScroll (two fingers) and onScale
 * (pinch), then exactly one of onClicked (a tap, once no second tap follows), onDoubleClicked,
 * onRightClicked (a long press released without moving), onEnd or onCancel. Distances are the
 * finger's movement since the previous call (current - previous), in pixels; the two taps of a
 * double tap are one gesture. Feed it from the main thread.
 */
public class GestureHandler {
    public interface Callback {
        default void onBegin(float x, float y) {}

        default void onClicked(float x, float y) {}

        default void onRightClicked(float x, float y) {}

        default void onDoubleClicked(float x, float y) {}

        default void onMove(float x, float y, float distX, float distY, float velocityX, float velocityY) {}

        default void onDrag(float x, float y, float distX, float distY, float velocityX, float velocityY) {}

        default void onScroll(float x, float y, float distX, float distY, float velocityX, float velocityY) {}

        default void onScale(float scaleFactor, float focusX, float focusY, float spanX, float spanY) {}

        default void onEnd(float x, float y) {}

        default void onCancel() {}
    }

    private final Callback mCallback;
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;
    /**
     * Cleared on every ACTION_DOWN, so velocities cover only the current touch stream.
     */
    private final VelocityTracker mVelocityTracker = VelocityTracker.obtain();
    private final int mTouchSlop;

    /** The current touch stream belongs to a gesture that has already ended (a double tap). */
    private boolean mSwallow;
    /** A tap ended; onClicked or onDoubleClicked is still to come. */
    private boolean mTapPending;
    /**
     * Position of the ACTION_UP that set mTapPending; onClicked and onDoubleClicked report this,
     * not the detector's event position.
     */
    private float mTapX;
    private float mTapY;
    /**
     * Set by any onScroll or onScale, or by a drag past the slop; at ACTION_UP it separates onEnd
     * and onRightClicked from a tap.
     */
    private boolean mMoved;
    /**
     * Set when a second pointer goes down and only reset by the next ACTION_DOWN, so one-finger
     * movement after the other finger lifts still reports onScroll.
     */
    private boolean mMultiTouch;
    /**
     * Set by the detector's long press; from then on handleEvent turns ACTION_MOVE into onDrag
     * itself.
     */
    private boolean mLongPressed;
    /**
     * Last drag position, starting at the long-press point; onDrag distances are measured from it.
     */
    private float mLastX;
    private float mLastY;

    public GestureHandler(Context context, Callback callback) {
        mCallback = callback;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Both detectors post their delayed callbacks (single-tap confirmation, long press) to the
        // main looper, the thread events are fed from.
        Handler handler = new Handler(Looper.getMainLooper());
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Arrives once no second down came within the double-tap window; the mTapPending
                // check makes it a no-op for touches that ended as moves or long presses, or that
                // the next ACTION_DOWN already resolved.
                if (mTapPending) {
                    mTapPending = false;
                    mCallback.onClicked(mTapX, mTapY);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Fires inside feed on the second ACTION_DOWN. Setting mSwallow keeps handleEvent
                // from calling onBegin and silences the rest of that second touch, so both taps
                // form one gesture.
                if (mTapPending) {
                    mTapPending = false;
                    mSwallow = true;
                    mCallback.onDoubleClicked(mTapX, mTapY);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // Ignored during the swallowed second touch of a double tap, so holding that tap
                // never starts a drag.
                if (!mSwallow) {
                    mLongPressed = true;
                    mLastX = e.getX();
                    mLastY = e.getY();
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // No onMove or onScroll while a pinch is in progress, so a pinch reports only
                // onScale.
                if (mSwallow || mScaleDetector.isInProgress()) {
                    return true;
                }
                mMoved = true;
                // The reported position is the centroid of all pointers; fingers at x 100 and 300
                // give 100/2 + 300/2 = 200.
                float x = 0;
                float y = 0;
                int count = e2.getPointerCount();
                for (int i = 0; i < count; i++) {
                    x += e2.getX(i) / count;
                    y += e2.getY(i) / count;
                }
                mVelocityTracker.computeCurrentVelocity(1000);
                float vx = mVelocityTracker.getXVelocity();
                float vy = mVelocityTracker.getYVelocity();
                if (mMultiTouch) {
                    // The detector's distance is previous minus current, so both are negated. A
                    // finger moving 5 px right gives distanceX -5 and distX 5. The velocities are
                    // in pixels per second because of the 1000 above.
                    mCallback.onScroll(x, y, -distanceX, -distanceY, vx, vy);
                } else {
                    mCallback.onMove(x, y, -distanceX, -distanceY, vx, vy);
                }
                return true;
            }
        }, handler);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (!mSwallow) {
                    mMoved = true;
                    mCallback.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY(),
                            detector.getCurrentSpanX(), detector.getCurrentSpanY());
                }
                return true;
            }
        }, handler);
        // Quick scale (double tap then drag) is off, so a second tap is only ever a double tap and
        // never starts a pinch.
        mScaleDetector.setQuickScaleEnabled(false);
    }

    /**
     * Always consumes the event.
     */
    public boolean handleEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Read before feed, because feed may clear mTapPending through onDoubleTap.
                boolean tapWasPending = mTapPending;
                // Cleared before feeding so that onDoubleTap on this down can set it again for the
                // new stream.
                mSwallow = false;
                mVelocityTracker.clear();
                mVelocityTracker.addMovement(event);
                feed(event);
                if (tapWasPending && mTapPending) {
                    // Not a double tap: the earlier tap ends as a click.
                    mTapPending = false;
                    mCallback.onClicked(mTapX, mTapY);
                }
                // A down that completed a double tap skips onBegin and the reset, since that
                // gesture began with the first tap and has already ended.
                if (!mSwallow) {
                    mMoved = false;
                    mMultiTouch = false;
                    mLongPressed = false;
                    mCallback.onBegin(x, y);
                }
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                mMultiTouch = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // While dragging, the event is added and fed here and the method returns early, so
                // the shared tail at the end never processes it twice.
                if (mLongPressed && !mSwallow) {
                    mVelocityTracker.addMovement(event);
                    // The slop gate only holds until the first drag step. With an 8 px slop, a
                    // press at (100, 100) then a move to (110, 100) gives hypot 10 > 8 and onDrag
                    // with distX 10, measured from the press point.
                    if (mMoved || Math.hypot(x - mLastX, y - mLastY) > mTouchSlop) {
                        mMoved = true;
                        mVelocityTracker.computeCurrentVelocity(1000);
                        mCallback.onDrag(x, y, x - mLastX, y - mLastY,
                                mVelocityTracker.getXVelocity(), mVelocityTracker.getYVelocity());
                        mLastX = x;
                        mLastY = y;
                    }
                    feed(event);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!mSwallow) {
                    // A long press that never passed the slop is a right click; one that dragged,
                    // scrolled or scaled ends with onEnd.
                    if (mLongPressed && !mMoved) {
                        mCallback.onRightClicked(x, y);
                    } else if (mMoved || mMultiTouch) {
                        mCallback.onEnd(x, y);
                    } else {
                        // Decided by the detector: onSingleTapConfirmed or onDoubleTap.
                        mTapPending = true;
                        mTapX = x;
                        mTapY = y;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (!mSwallow) {
                    // Reports only for a live gesture; setting mSwallow afterwards silences the
                    // stream until the next down.
                    mCallback.onCancel();
                }
                mSwallow = true;
                break;
            default:
                break;
        }
        // Shared tail for every action that did not return early, so the tracker and the detectors
        // see the whole stream.
        mVelocityTracker.addMovement(event);
        feed(event);
        return true;
    }

    private void feed(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
    }
}
