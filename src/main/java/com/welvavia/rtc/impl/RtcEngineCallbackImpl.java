/*
 * Declares every engine event a listener must handle. These cover channel join, leave, countdown
 * and failover; per-user start, stop, subscribe, mute and unmute for audio, video and screen;
 * whiteboard state; first data and first rendered frame; device and capture state; and messages,
 * active speakers, settings updates, mixing, snapshots, network quality and start results.
 * Outcomes, states, reasons and device types arrive as raw ints and user ids as longs, so
 * converting them to API types is left to the implementer.
 */
package com.welvavia.rtc.impl;

public interface RtcEngineCallbackImpl {
    /**
     * result is a raw int code, the same form the audio device manager passes to QResult.valueOf.
     */
    void onChannelJoinConfirm(int result);

    void onChannelLeaveIndication(int result);

    void onChannelCountDown(long remainingTime);

    void onUserJoinIndication(long userId, String userName);

    void onUserLeaveIndication(long userId, int reason);

    void onUserAudioStart(long userId);

    void onUserAudioStop(long userId);

    void onUserAudioSubscribe(long userId, int result);

    void onUserAudioMute(long userId);

    void onUserAudioUnmute(long userId);

    void onUserVideoStart(long userId, int maxProfile);

    void onUserVideoStop(long userId);

    void onUserVideoSubscribe(long userId, int result);

    void onUserVideoMute(long userId);

    void onUserVideoUnmute(long userId);

    void onUserScreenStart(long userId);

    void onUserScreenStop(long userId);

    void onUserScreenSubscribe(long userId, int result);

    void onUserScreenMute(long userId);

    void onUserScreenUnmute(long userId);

    void onWhiteboardAvailable();

    void onWhiteboardUnavailable();

    /**
     * The overloads with and without a whiteboard id are separate methods, so an implementer must
     * handle both forms of whiteboard start and stop.
     */
    void onWhiteboardStart();

    void onWhiteboardStop();

    void onWhiteboardStart(String whiteboardId);

    void onWhiteboardStop(String whiteboardId);

    void onFirstAudioDataReceived(long userId);

    void onFirstVideoDataReceived(long userId);

    void onFirstScreenDataReceived(long userId);

    void onFirstVideoFrameRendered(long userId);

    void onFirstScreenFrameRendered(long userId);

    void onAudioDeviceStateChanged(String deviceId, int deviceType, int deviceState);

    void onVideoDeviceStateChanged(String deviceId, int deviceType, int deviceState);

    void onVideoCaptureStateChanged(String deviceId, int state);

    /**
     * The payload is an untyped byte array; this interface sets no encoding for it.
     */
    void onMessage(long userId, byte[] data);

    void onChannelFailover(int state);

    /**
     * All current speakers arrive together as one array of user ids rather than one call per user.
     */
    void onActiveSpeakerListUpdated(long[] userIds);

    void onUpdateEngineSettings(String jsettings, boolean forceUpdate);

    void onAudioMixingStateChanged(long taskId, int state);

    void onVideoSnapshotCompleted(boolean succeed, long userId, String filename);

    void onNetworkQuality(long userId, int quality);

    void onAudioStartResult(int result);

    void onVideoStartResult(int result);

    void onScreenStartResult(int result);

    void onUserAudioControlMessageReceived(long userId, byte[] buffer);

    /**
     * Reports the new width and height of the given user's screen stream as two separate ints.
     */
    void onUserScreenResolutionChanged(long userId, int width, int height);

    void onUserAudioCallTypeChanged(long userId, int callType);
    void onCalloutResult(String phoneNo, int result);
}
