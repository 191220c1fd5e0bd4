/*
 * A request and answer flow for controlling another user's device. One side calls requestControl;
 * the other side receives onRemoteControlRequest and answers with acceptControl or rejectControl.
 * The requester then learns the outcome through onRemoteControlResponse. Once control is granted,
 * keyboard actions and modifier state are sent per user id. Every method reports its outcome as a
 * QResult.
 */
package com.welvavia.rtc.api;

/**
 * Remote control of another user's shared screen, obtained from RtcEngine.getRemoteController.
 * Gestures on the RemoteControlView showing that screen become mouse events once control is
 * granted.
 */
public interface RtcRemoteController {
    /**
     * Remote control events.
     */
    interface Callback {
        /** Another user asks to control this device. Answer with acceptControl or rejectControl. */
        void onRemoteControlRequest(long userId, boolean elevating);

        /** The answer to requestControl; OK means control is granted. */
        void onRemoteControlResponse(long userId, Constants.QResult result);

        void onRemoteControlCancelled(long userId, Constants.QResult reason);
    }

    Constants.QResult setCallback(Callback callback);

    Constants.QResult requestControl(long userId, boolean needElevation);

    Constants.QResult acceptControl(long userId);

    Constants.QResult rejectControl(long userId);

    /** modifierFlags: bits of video.pano.rtc.remotecontrol.Keyboard.ModifierFlag. */
    Constants.QResult setModifierFlags(long userId, int modifierFlags);

    Constants.QResult cancelControl(long userId);

    /** type: a video.pano.rtc.remotecontrol.Keyboard.Action value. */
    Constants.QResult sendKeyboardEvent(long userId, int type, int keyCode);
}
