/*
 * Bridges a native remote-control session to an Android view. Outgoing requests, keyboard events
 * and modifier flags go to native methods keyed by the native handle. Native events come back
 * through the @CalledByNative methods, which update local state and then forward to the app
 * callback. Once an OK response arrives for the requested user, touches on the RtcView go to a
 * gesture handler. Its callbacks move a cursor kept as viewport fractions and send mouse events to
 * that user. Remote cursor images become bitmaps cached per cursor type with their hotspots and
 * are shown on the RemoteControlView.
 */
package com.welvavia.rtc.impl;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.welvavia.rtc.api.Constants;
import com.welvavia.rtc.api.RemoteControlView;
import com.welvavia.rtc.api.RtcRemoteController;
import com.welvavia.rtc.api.RtcView;

import java.nio.ByteBuffer;

import video.pano.rtc.base.annotation.CalledByNative;
import video.pano.rtc.impl.GlobalRef;
import video.pano.rtc.impl.PLogger;
import video.pano.rtc.remotecontrol.Mouse;
import video.pano.rtc.remotecontrol.MouseCursor;
import video.pano.rtc.remotecontrol.RemoteControlGestureHandler;

class RtcRemoteControllerImpl implements RtcRemoteController, RemoteControlGestureHandler.Callback {

    private static final String TAG = "[pano]";

    /**
     * Opaque native object passed as the first argument of every native call.
     */
    private final long mNativeHandle;
    /**
     * User under control, or -1 when there is none; set by requestControl and reset by
     * cancelControl, and responses and cancellations are matched against it.
     */
    private long mRemoteUserId = -1L;
    private RtcRemoteController.Callback mCallback;

    private final RemoteControlGestureHandler mGestureHandler;
    private int mRemoteScreenWidth;
    private int mRemoteScreenHeight;
    private RemoteControlView mRemoteControlView;
    private RtcView mRtcView;

    /**
     * True from an OK response for mRemoteUserId until cancellation; decides whether
     * setRemoteScreenView attaches the touch listener.
     */
    private boolean mControlling = false;

    /**
     * Display density used to scale cursor bitmaps and hotspots into device pixels.
     */
    private final float mDensity;
    /**
     * Cursor position as a fraction of the viewport, kept in 0..1 on each axis and starting at
     * 0,0; mouse events send these fractions, not pixels.
     */
    private float mCursorX;
    private float mCursorY;
    private int mCurrentCursorType;
    /**
     * Caches keyed by remote cursor type; bitmap and both hotspots are written together, and a
     * type missing from the hotspot arrays reads as 0.
     */
    private final SparseArray<Bitmap> mCursorBitmapArray = new SparseArray<>();
    private final SparseIntArray mCursorHotspotXArray = new SparseIntArray();
    private final SparseIntArray mCursorHotspotYArray = new SparseIntArray();

    RtcRemoteControllerImpl(long nativeHandle) {
        mNativeHandle = nativeHandle;
        mGestureHandler = new RemoteControlGestureHandler(GlobalRef.applicationContext, this);
        final DisplayMetrics displayMetrics = GlobalRef.applicationContext.getResources().getDisplayMetrics();
        mDensity = displayMetrics.density;
    }

    /**
     * The size is stored only when the tracked user id is 0 or equals userId; other users' changes
     * are ignored.
     */
    void onUserScreenResolutionChanged(long userId, int width, int height) {
        if (mRemoteUserId == 0 || mRemoteUserId == userId) {
            mRemoteScreenWidth = width;
            mRemoteScreenHeight = height;
        }
    }

    /**
     * The view must be non-null. If control is already active, the touch listener moves from the
     * previous view to the new one and the current cursor is posted to it. Without a cached bitmap
     * it gets null with hotspot 0,0.
     */
    void setRemoteScreenView(RemoteControlView view) {
        // The old view is detached first so it no longer feeds the gesture handler.
        if (mControlling && mRtcView != null) {
            mRtcView.setRtcTouchListener(null);
        }
        mRemoteControlView = view;
        mRtcView = mRemoteControlView.getRtcView();
        if (mControlling) {
            mRtcView.setRtcTouchListener((v, e) -> mGestureHandler.handleEvent(e));
            // Posted so the cursor update runs on the view's UI thread queue rather than inline.
            mRemoteControlView.post(() -> {
                Bitmap cursorBitmap = mCursorBitmapArray.get(mCurrentCursorType);
                int x = mCursorHotspotXArray.get(mCurrentCursorType);
                int y = mCursorHotspotYArray.get(mCurrentCursorType);
                mRemoteControlView.onCursorChanged(cursorBitmap, x, y);
            });
        }
    }

    @Override
    public Constants.QResult setCallback(RtcRemoteController.Callback callback) {
        mCallback = callback;
        // The app callback is stored before native registration, so events forwarded right after
        // registration find it set.
        int ret = setCallback(mNativeHandle, this);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult requestControl(long userId, boolean needElevation) {
        PLogger.i(TAG, "requestControl, userId : " + userId + ", elevate=" + needElevation);
        // Stored before the native call so the matching response can be recognised in
        // onRemoteControlResponse.
        mRemoteUserId = userId;
        int ret = requestControl(mNativeHandle, userId, needElevation);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult acceptControl(long userId) {
        int ret = acceptControl(mNativeHandle, userId);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult rejectControl(long userId) {
        int ret = rejectControl(mNativeHandle, userId);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult setModifierFlags(long userId, int modifierFlags) {
        int ret = setModifierFlags(mNativeHandle, userId, modifierFlags);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult cancelControl(long userId) {
        // Local state is cleared first, whatever userId is passed and whatever the native call
        // returns.
        cancelControl();
        int ret = cancelControl(mNativeHandle, userId);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult sendKeyboardEvent(long userId, int type, int keyCode) {
        int ret = sendKeyboardEvent(mNativeHandle, userId, type, keyCode);
        return Constants.QResult.valueOf(ret);
    }

    @CalledByNative
    public void onRemoteControlRequest(long userId, boolean elevating) {
        if (mCallback != null) {
            mCallback.onRemoteControlRequest(userId, elevating);
        }
    }

    @CalledByNative
    public void onRemoteControlResponse(long userId, int result) {
        PLogger.i(TAG, "onRemoteControlResponse, userId : " + userId + " result : " + result);
        // Only an OK response for the requested user turns control on; with no view yet,
        // setRemoteScreenView attaches the listener later because mControlling is already true.
        if (mRemoteUserId == userId && result == Constants.QResult.OK.getValue()) {
            if (mRtcView != null) {
                mRtcView.setRtcTouchListener((v, e) -> mGestureHandler.handleEvent(e));
            }
            mControlling = true;
        }
        if (mCallback != null) {
            mCallback.onRemoteControlResponse(userId, Constants.QResult.valueOf(result));
        }
    }

    @CalledByNative
    public void onRemoteControlCancelled(long userId, int reason) {
        PLogger.i(TAG, "onRemoteControlCancelled, userId : " + userId + " reason : " + reason);
        // Cancellations for other users still reach the app callback but leave local control state
        // untouched.
        if (userId == mRemoteUserId) {
            cancelControl();
        }
        if (mCallback != null) {
            mCallback.onRemoteControlCancelled(userId, Constants.QResult.valueOf(reason));
        }
    }

    @CalledByNative
    public void onRemoteControlMouseCursor(long userId, MouseCursor cursor) {
        // Recorded even when no bitmap can be built or no view is set yet, so a later
        // setRemoteScreenView asks for this type.
        mCurrentCursorType = cursor.type;
        Bitmap cursorBitmap = mCursorBitmapArray.get(cursor.type);
        if (cursorBitmap != null) {
            int x = mCursorHotspotXArray.get(cursor.type);
            int y = mCursorHotspotYArray.get(cursor.type);
            if (mRemoteControlView != null) {
                mRemoteControlView.onCursorChanged(cursorBitmap, x, y);
            }
        } else {
            // Empty icon data caches nothing, so a later event for the same type tries again.
            MouseCursor.IconData iconData = cursor.getIconData();
            if (iconData == null || iconData.data == null || iconData.data.length == 0) {
                return;
            }
            try {
                final Bitmap bitmap = Bitmap.createBitmap(iconData.width, iconData.height, Bitmap.Config.ARGB_8888);
                ByteBuffer data = ByteBuffer.wrap(iconData.data);
                // A byte array shorter than width times height times 4 makes this throw; the catch
                // below logs it and nothing is cached.
                bitmap.copyPixelsFromBuffer(data);
                // Example: density 3, targetScale 1 and sizeScale 2 give scale 1.5; density 2 with
                // the same values gives 1 and the raw bitmap is kept.
                float scale = (mDensity * iconData.targetScale) / iconData.sizeScale;
                final Bitmap finalCursorBitmap;
                if (scale != 1) {
                    Matrix matrix = new Matrix();
                    matrix.postScale(scale, scale);
                    finalCursorBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                } else {
                    finalCursorBitmap = bitmap;
                }
                mCursorBitmapArray.put(cursor.type, finalCursorBitmap);
                // Hotspots scale by density times targetScale: hotspotx 4 with density 2 and
                // targetScale 1.5 gives round(12) = 12.
                int x = Math.round(cursor.hotspotx * mDensity * iconData.targetScale);
                int y = Math.round(cursor.hotspoty * mDensity * iconData.targetScale);
                mCursorHotspotXArray.put(cursor.type, x);
                mCursorHotspotYArray.put(cursor.type, y);
                if (mRemoteControlView != null) {
                    mRemoteControlView.onCursorChanged(finalCursorBitmap, x, y);
                }
            } catch (Exception e) {
                PLogger.e(TAG, "Create cursor bitmap error : " + e.getMessage());
            }
        }
    }

    @Override
    public void onBegin(float x, float y) {

    }

    @Override
    public void onClicked(float x, float y) {
        // Clicks use the stored cursor position, not the tap point, so the touch surface acts like
        // a trackpad.
        sendMouseEvent(Mouse.Event.CLICK, Mouse.Button.LEFT);
    }

    @Override
    public void onRightClicked(float x, float y) {
        sendMouseEvent(Mouse.Event.CLICK, Mouse.Button.RIGHT);
    }

    @Override
    public void onDoubleClicked(float x, float y) {
        sendMouseEvent(Mouse.Event.DOUBLE_CLICK, Mouse.Button.LEFT);
    }

    @Override
    public void onMove(float x, float y, float dx, float dy, float velocityX, float velocityY) {
        // Zero-delta moves are dropped so no redundant MOVE is sent; onDrag has no such check.
        if (dx == 0 && dy == 0) {
            return;
        }
        // False when the viewport has zero size, in which case neither the view nor the remote
        // side is updated.
        if (!calculateCoordinate(dx, dy)) {
            return;
        }
        mRemoteControlView.onMouseMove(mCursorX, mCursorY);
        sendMouseEvent(Mouse.Event.MOVE, Mouse.Button.NONE);
    }

    @Override
    public void onDrag(float x, float y, float dx, float dy, float velocityX, float velocityY) {
        if (!calculateCoordinate(dx, dy)) {
            return;
        }
        mRemoteControlView.onMouseMove(mCursorX, mCursorY);
        sendMouseEvent(Mouse.Event.DRAG, Mouse.Button.LEFT);
    }

    @Override
    public void onScroll(float x, float y, float dx, float dy, float velocityX, float velocityY) {
        // Scroll sends the raw gesture deltas through the delta call instead of the absolute
        // cursor fractions.
        sendDeltaMouseEvent(mNativeHandle, mRemoteUserId, Mouse.Event.SCROLL, Mouse.Button.MIDDLE, dx, dy);
    }

    @Override
    public void onScale(float factor, float focusX, float focusY, float spanX, float spanY) {
        // The view is zoomed around the focus point, then the cursor is recomputed with a zero
        // delta so it is clamped into the viewport; only the local cursor moves, and no mouse
        // event is sent.
        mRtcView.setScalingRatioWithFocus(factor, (int) focusX, (int) focusY);
        mRtcView.redrawFrame();

        calculateCoordinate(0, 0);
        mRemoteControlView.onMouseMove(mCursorX, mCursorY);
    }

    @Override
    public void onEnd(float x, float y) {
        sendMouseEvent(Mouse.Event.END, Mouse.Button.NONE);
    }

    @Override
    public void onCancel() {
    }

    /**
     * Used by both the public cancel and native cancellation; mRemoteControlView and the cursor
     * fractions are left as they are, while mRtcView is dropped.
     */
    private void cancelControl() {
        mControlling = false;
        mCursorBitmapArray.clear();
        mCursorHotspotXArray.clear();
        mCursorHotspotYArray.clear();
        if (mRtcView != null) {
            mRtcView.setRtcTouchListener(null);
            mRtcView = null;
        }
        mRemoteUserId = -1;
    }

    /**
     * Converts the fraction to pixels, adds the delta, clamps to 0..w and 0..h, and converts back.
     * Example: w 1000, mCursorX 0.5, dx 600 gives 1100, clamped to 1000, so 1.0; dx -600 gives
     * -100, clamped to 0.
     */
    private boolean calculateCoordinate(float dx, float dy) {
        int w = mRtcView.getViewPortWidth();
        int h = mRtcView.getViewPortHeight();
        if (w == 0 || h == 0) {
            return false;
        }
        float nx = mCursorX * w + dx;
        float ny = mCursorY * h + dy;
        if (nx < 0) {
            nx = 0;
        } else if (nx > w) {
            nx = w;
        }
        if (ny < 0) {
            ny = 0;
        } else if (ny > h) {
            ny = h;
        }
        mCursorX = nx / w;
        mCursorY = ny / h;
        return true;
    }

    /**
     * Absolute mouse events always target mRemoteUserId and carry the cursor as viewport
     * fractions.
     */
    private void sendMouseEvent(int type, int button) {
        sendMouseEvent(mNativeHandle, mRemoteUserId, type, button, mCursorX, mCursorY);
    }

    private native int setCallback(long nativeHandle, Object callback);

    private native int requestControl(long nativeHandle, long userId, boolean isElevatingAppPrivilege);

    private native int acceptControl(long nativeHandle, long userId);

    private native int rejectControl(long nativeHandle, long userId);

    private native int cancelControl(long nativeHandle, long userId);

    private native int setModifierFlags(long nativeHandle, long userId, int modifierFlags);

    private native int sendMouseEvent(long nativeHandle, long userId, int type, int button, float x, float y);

    private native int sendDeltaMouseEvent(long nativeHandle, long userId, int type, int button, float dx, float dy);

    private native int sendKeyboardEvent(long nativeHandle, long userId, int type, int keyCode);
}
