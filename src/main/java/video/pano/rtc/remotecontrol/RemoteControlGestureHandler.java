/*
 * Adds no behaviour to GestureHandler: it only narrows the accepted callback to a type that
 * redeclares every callback method as abstract. That removes the empty defaults, so an
 * implementation must handle each event explicitly and cannot drop one by leaving it out. All
 * detection and event ordering come from the superclass.
 */
package video.pano.rtc.remotecontrol;

import android.content.Context;

import video.pano.rtc.impl.GestureHandler;

/**
 * Touchpad gestures for remote control: one finger moves the cursor, a long press then a move
 * drags, two fingers scroll, a pinch zooms, a tap clicks, a double tap double-clicks and a long
 * press released without moving right-clicks. Same event order as GestureHandler.
 */
public class RemoteControlGestureHandler extends GestureHandler {
    /**
     * The GestureHandler callbacks, all to be implemented.
     */
    public interface Callback extends GestureHandler.Callback {
        @Override
        void onBegin(float x, float y);

        @Override
        void onClicked(float x, float y);

        @Override
        void onRightClicked(float x, float y);

        @Override
        void onDoubleClicked(float x, float y);

        @Override
        void onMove(float x, float y, float distX, float distY, float velocityX, float velocityY);

        @Override
        void onDrag(float x, float y, float distX, float distY, float velocityX, float velocityY);

        @Override
        void onScroll(float x, float y, float distX, float distY, float velocityX, float velocityY);

        @Override
        void onScale(float scaleFactor, float focusX, float focusY, float spanX, float spanY);

        @Override
        void onEnd(float x, float y);

        @Override
        void onCancel();
    }

    /**
     * The narrowed callback is passed on unchanged, and the superclass calls it through the
     * GestureHandler.Callback methods.
     */
    public RemoteControlGestureHandler(Context context, Callback callback) {
        super(context, callback);
    }
}
