/*
 * Turns touch gestures on a whiteboard view into native whiteboard actions and runs the text
 * tool's entry and edit UI. start builds a GestureHandler whose callbacks forward each step to the
 * private WBAction* natives for the handle and wbId fixed at construction, and hands it to the
 * owner through Callback. stop closes open text UI and asks the owner to remove the handler.
 * mSkipAction, reset at every gesture begin, diverts a whole gesture into a text dialog. The
 * dialog's dismiss listener later commits the text to native code and reports onActionEnd.
 */
package video.pano.rtc.impl.whiteboard;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.welvavia.rtc.api.Constants;

import video.pano.rtc.impl.GestureHandler;
import video.pano.rtc.impl.GlobalRef;

public class RtcWbDrawer {
    private static final String TAG = "[pano]";

    /**
     * The first two methods add and remove the handler built in start; onActionBegin and
     * onActionEnd bracket each gesture and each text commit.
     */
    public interface Callback {
        void onGestureHandlerAdd(GestureHandler handler);
        void onGestureHandlerRemove();
        void onActionBegin();
        void onActionEnd();
    }

    /**
     * Instance natives, each taking the same handle and wbId as mNativeHandle and mWbId. Their int
     * results are ignored, except that a 0 from WBDetectSelectText opens the edit dialog for the
     * filled textObject.
     */
    private native int WBActionBegin(long handle, String wbId, float x, float y);
    private native int WBActionClicked(long handle, String wbId, float x, float y);
    private native int WBActionRClicked(long handle, String wbId, float x, float y);
    private native int WBActionDClicked(long handle, String wbId, float x, float y);
    private native int WBActionMove(long handle, String wbId, float x, float y, float distX, float distY);
    private native int WBActionDrag(long handle, String wbId, float x, float y, float distX, float distY);
    private native int WBActionScroll(long handle, String wbId, float x, float y, float distX, float distY);
    private native int WBActionScale(long handle, String wbId, float scaleFactor, float focusX, float focusY);
    private native int WBActionEnd(long handle, String wbId, float x, float y);
    private native int WBActionCancel(long handle, String wbId);
    private native int WBGetToolboxType(long handle, String wbId);
    private native int WBGetTextFormat(long handle, String wbId, WBTextFormat format);
    private native int WBDrawText(long handle, String wbId, WBTextObject textObject);
    private native int WBEditText(long handle, String wbId, WBTextObject textObject);
    private native int WBDetectSelectText(long handle, String wbId, float x, float y, WBTextObject textObject);

    private final Callback mCallback;

    private final long mNativeHandle;
    private final String mWbId;
    /**
     * Once onBegin or onDoubleClicked hands a gesture to a text dialog, this flag makes every
     * later callback of that gesture skip its native call.
     */
    private boolean mSkipAction = false;

    /**
     * The text UI currently open. Dismiss listeners set these back to null after committing, and a
     * null reference makes a listener skip the commit.
     */
    private WBTextPopup mTextPopup;
    private WBTextDialog mTextDialog;
    private View mWbView;
    /**
     * Starts true, so no text UI can open before start; start clears it, and stop sets it again
     * before closing what is open.
     */
    private boolean mCancelText = true;

    public RtcWbDrawer(long nativeHandle, String wbId, Callback cb) {
        mNativeHandle = nativeHandle;
        mWbId = wbId;
        mCallback = cb;
    }

    /**
     * Registers the handler first, then sets mWbView and clears mCancelText, so the text-dialog
     * guards pass only after both are done.
     */
    public void start(Context context, View view) {
        Log.i(TAG, "RtcWbDrawer start");
        GestureHandler gesHandler = new GestureHandler(GlobalRef.applicationContext, new GestureHandler.Callback() {
            @Override
            public void onBegin(float x, float y) {
                mSkipAction = false;
                mCallback.onActionBegin();
                if (WBGetToolboxType(mNativeHandle, mWbId) == Constants.WBToolType.Text.getValue()) {
                    mSkipAction = true;
                    doTextInputDialog((int) x, (int) y);
                } else {
                    WBActionBegin(getNativeHandle(), mWbId, x, y);
                }
            }

            @Override
            public void onClicked(float x, float y) {
                if (!mSkipAction) {
                    WBActionClicked(getNativeHandle(), mWbId, x, y);
                }
                mCallback.onActionEnd();
            }

            @Override
            public void onRightClicked(float x, float y) {
                if (!mSkipAction) {
                    WBActionRClicked(getNativeHandle(), mWbId, x, y);
                }
                mCallback.onActionEnd();
            }

            @Override
            public void onDoubleClicked(float x, float y) {
                if (!mSkipAction) {
                    WBTextObject textObj = new WBTextObject();
                    if (0 == WBDetectSelectText(mNativeHandle, mWbId, x, y, textObj)) {
                        mSkipAction = true;
                        doTextEditDialog(textObj);
                        return;
                    }

                    WBActionDClicked(getNativeHandle(), mWbId, x, y);
                }
                mCallback.onActionEnd();
            }

            @Override
            public void onMove(float x, float y, float distX, float distY, float velocityX, float velocityY) {
                if (!mSkipAction) {
                    WBActionMove(getNativeHandle(), mWbId, x, y, -distX, -distY);
                }
            }

            @Override
            public void onDrag(float x, float y, float distX, float distY, float velocityX, float velocityY) {
                if (!mSkipAction) {
                    WBActionDrag(getNativeHandle(), mWbId, x, y, distX, distY);
                }
            }

            @Override
            public void onScroll(float x, float y, float distX, float distY, float velocityX, float velocityY) {
                if (!mSkipAction) {
                    WBActionScroll(getNativeHandle(), mWbId, x, y, distX, distY);
                }
            }

            @Override
            public void onScale(float scaleFactor, float focusX, float focusY, float spanX, float spanY) {
                if (!mSkipAction) {
                    WBActionScale(getNativeHandle(), mWbId, scaleFactor, focusX, focusY);
                }
            }

            @Override
            public void onEnd(float x, float y) {
                if (!mSkipAction) {
                    WBActionEnd(getNativeHandle(), mWbId, x, y);
                }
                mCallback.onActionEnd();
            }

            @Override
            public void onCancel() {
                if (!mSkipAction) {
                    WBActionCancel(getNativeHandle(), mWbId);
                }
                mCallback.onActionEnd();
            }
        });
        mCallback.onGestureHandlerAdd(gesHandler);
        mWbView = view;
        mCancelText = false;
    }

    private void doTextInputPopup(int x, int y) {
        if (mWbView == null)
            return;

        if (mCancelText) {
            return;
        }

        if (mTextPopup != null && mTextPopup.isShowing()) {
            mTextPopup.dismiss();
            return;
        }

        WBTextObject textObject = new WBTextObject();
        WBGetTextFormat(mNativeHandle, mWbId, textObject.format);

        mTextPopup = new WBTextPopup(GlobalRef.applicationContext, x, y, textObject);
        mTextPopup.setOnDismissListener(() -> {
            if (mTextPopup != null && mWbView != null) {
                int[] location = new int[2];
                mWbView.getLocationOnScreen(location);

                WBTextObject obj = mTextPopup.getTextObject();
                obj.x -= location[0];
                obj.y -= location[1];
                mCallback.onActionBegin();
                WBDrawText(mNativeHandle, mWbId, obj);
                mCallback.onActionEnd();
                mTextPopup = null;
            }
        });
        mTextPopup.update();
        mTextPopup.showAsDropDown(mWbView, x, y, Gravity.START | Gravity.TOP);
    }

    /**
     * Opens an edit popup at the text's own position, cut to int. If a popup is already showing,
     * the call only dismisses it, which commits that text; on dismiss, the position is shifted
     * back by the view's screen location before WBEditText.
     */
    void doTextEditPopup(WBTextObject textObject) {
        if (mWbView == null)
            return;

        if (mCancelText) {
            return;
        }

        if (mTextPopup != null && mTextPopup.isShowing()) {
            mTextPopup.dismiss();
            return;
        }
        int x = (int) textObject.x;
        int y = (int) textObject.y;

        mTextPopup = new WBTextPopup(GlobalRef.applicationContext, x, y, textObject );
        mTextPopup.setOnDismissListener(() -> {
            if (mTextPopup != null && mWbView != null) {
                int[] location = new int[2];
                mWbView.getLocationOnScreen(location);

                WBTextObject obj = mTextPopup.getTextObject();
                obj.x -= location[0];
                obj.y -= location[1];
                WBEditText(mNativeHandle, mWbId, obj);
                mCallback.onActionEnd();
                mTextPopup = null;
            }
        });
        mTextPopup.update();
        mTextPopup.showAsDropDown(mWbView, x, y, Gravity.START | Gravity.TOP);
    }

    /**
     * A call while a dialog is showing only dismisses it, so a second tap commits the first text
     * instead of stacking dialogs.
     */
    private void doTextInputDialog(int x, int y) {
        if (mWbView == null)
            return;

        if (mCancelText) {
            return;
        }

        if (mTextDialog != null && mTextDialog.isShowing()) {
            mTextDialog.dismiss();
            return;
        }

        WBTextObject textObject = new WBTextObject();
        WBGetTextFormat(mNativeHandle, mWbId, textObject.format);

        // The dialog needs screen coordinates, clamped at 0. For example, with the view at screen
        // (0, 100), a tap at (20, -130) gives screenX 20 and screenY -30, which is clamped to 0.
        int [] location = new int[2];
        mWbView.getLocationOnScreen(location);
        int screenY = y + location[1];
        if (screenY < 0) {
            screenY = 0;
        }

        int screenX = x + location[0];
        if (screenX < 0) {
            screenX = 0;
        }

        mTextDialog = new WBTextDialog(mWbView.getContext(), screenX, screenY, textObject);
        // Converts back to view coordinates using the view's location at dismiss time. It then
        // draws inside its own begin/end pair, because the opening gesture already reported
        // onActionEnd.
        mTextDialog.setOnDismissListener(dialog -> {
            if (mTextDialog != null && mWbView != null) {
                int[] loc = new int[2];
                mWbView.getLocationOnScreen(loc);

                WBTextObject obj = mTextDialog.getTextObject();
                obj.x -= loc[0];
                obj.y -= loc[1];
                mCallback.onActionBegin();
                WBDrawText(mNativeHandle, mWbId, obj);
                mCallback.onActionEnd();
                mTextDialog = null;
            }
        });
        mTextDialog.show();
    }

    /**
     * Same flow as the input dialog, but for an existing text placed at its own x and y and
     * committed with WBEditText.
     */
    private void doTextEditDialog(WBTextObject textObject ) {
        if (mWbView == null)
            return;

        if (mCancelText) {
            return;
        }

        if (mTextDialog != null && mTextDialog.isShowing()) {
            mTextDialog.dismiss();
            return;
        }

        int x = (int) textObject.x;
        int y = (int) textObject.y;

        int [] location = new int[2];
        mWbView.getLocationOnScreen(location);
        int screenY = y + location[1];
        if (screenY < 0) {
            screenY = 0;
        }

        int screenX = x + location[0];
        if (screenX < 0) {
            screenX = 0;
        }

        mTextDialog = new WBTextDialog(mWbView.getContext(), screenX, screenY, textObject);
        // Sends only onActionEnd, closing the action that onDoubleClicked left open by returning
        // early.
        mTextDialog.setOnDismissListener(dialog -> {
            if (mTextDialog != null && mWbView != null) {
                int[] loc = new int[2];
                mWbView.getLocationOnScreen(loc);

                WBTextObject obj = mTextDialog.getTextObject();
                obj.x -= loc[0];
                obj.y -= loc[1];
                WBEditText(mNativeHandle, mWbId, obj);
                mCallback.onActionEnd();
                mTextDialog = null;
            }
        });
        mTextDialog.show();
    }

    /**
     * Swallows any exception from dismissing, so onGestureHandlerRemove is still reached.
     * References are nulled only if the UI was showing.
     */
    public void stop() {
        Log.i(TAG, "RtcWbDrawer stop");
        mCancelText = true;
        try {
            if (mTextPopup != null && mTextPopup.isShowing()) {
                mTextPopup.dismiss();
                mTextPopup = null;
            }
        } catch (Exception e) {}

        try {
            if (mTextDialog != null && mTextDialog.isShowing()) {
                mTextDialog.dismiss();
                mTextDialog = null;
            }
        } catch (Exception e) {}

        mCallback.onGestureHandlerRemove();
    }

    private long getNativeHandle() {
        return mNativeHandle;
    }
}
