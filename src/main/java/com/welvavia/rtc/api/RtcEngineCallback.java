/*
 * Receives every event the engine reports, from channel join and leave through per-user media,
 * whiteboard, device, network and async call results. Handlers take the Constants enums rather
 * than raw ints. The async results pair with engine calls that also return a QResult at once, as
 * ExampleActivity logs for join, audio and video.
 */
package com.welvavia.rtc.api;

/**
 * Engine events, set through RtcEngineConfig.callback. Every method is a no-op by default, so an
 * app overrides only the events it needs.
 */
public interface RtcEngineCallback {
    /**
     * Answers joinChannel; ExampleRun expects OK here after the synchronous OK.
     */
    default void onChannelJoinConfirm(Constants.QResult result) {}

    default void onChannelLeaveIndication(Constants.QResult result) {}

    /** Time left before the channel closes. */
    default void onChannelCountDown(long remain) {}

    default void onUserJoinIndication(long userId, String userName) {}

    default void onUserLeaveIndication(long userId, Constants.UserLeaveReason reason) {}

    default void onUserAudioStart(long userId) {}

    default void onUserAudioStop(long userId) {}

    /**
     * Subscribe results use MediaSubscribeResult, where 0 is Success, rather than QResult.
     */
    default void onUserAudioSubscribe(long userId, Constants.MediaSubscribeResult result) {}

    /**
     * maxProfile is the highest preset the user sends, e.g. Standard for 640x360.
     */
    default void onUserVideoStart(long userId, Constants.VideoProfileType maxProfile) {}

    default void onUserVideoStop(long userId) {}

    default void onUserVideoSubscribe(long userId, Constants.MediaSubscribeResult result) {}

    default void onUserAudioMute(long userId) {}

    default void onUserAudioUnmute(long userId) {}

    default void onUserVideoMute(long userId) {}

    default void onUserVideoUnmute(long userId) {}

    default void onUserScreenStart(long userId) {}

    default void onUserScreenStop(long userId) {}

    default void onUserScreenSubscribe(long userId, Constants.MediaSubscribeResult result) {}

    default void onUserScreenMute(long userId) {}

    default void onUserScreenUnmute(long userId) {}

    default void onWhiteboardAvailable() {}

    default void onWhiteboardUnavailable() {}

    /** The default whiteboard started. */
    default void onWhiteboardStart() {}

    /**
     * Pairs with the no-argument start, for the default whiteboard.
     */
    default void onWhiteboardStop() {}

    /** A whiteboard other than the default one started. */
    default void onWhiteboardStart(String whiteboardId) {}

    /**
     * Pairs with the id overload; the id tells which whiteboard stopped.
     */
    default void onWhiteboardStop(String whiteboardId) {}

    default void onFirstAudioDataReceived(long userId) {}

    default void onFirstVideoDataReceived(long userId) {}

    default void onFirstScreenDataReceived(long userId) {}

    default void onFirstVideoFrameRendered(long userId) {}

    default void onFirstScreenFrameRendered(long userId) {}

    /**
     * type tells whether deviceId is a recording or a playout device; state is Active or Inactive.
     */
    default void onAudioDeviceStateChanged(String deviceId, Constants.AudioDeviceType type, Constants.AudioDeviceState state) {}

    default void onVideoDeviceStateChanged(String deviceId, Constants.VideoDeviceType type, Constants.VideoDeviceState state) {}

    default void onVideoCaptureStateChanged(String deviceId, Constants.VideoCaptureState state) {}

    default void onChannelFailover(Constants.FailoverState state) {}

    default void onActiveSpeakerListUpdated(long[] userIds) {}

    /** Answers RtcEngine.snapshotVideo. */
    default void onVideoSnapshotCompleted(boolean succeed, long userId, String filename) {}

    /**
     * quality runs from Excellent 1 to Down 6, with Unknown 0 when no rating exists.
     */
    default void onNetworkQuality(long userId, Constants.QualityRating quality) {}

    default void onAudioStartResult(Constants.QResult result) {}

    /**
     * Answers startVideo the way onAudioStartResult answers startAudio.
     */
    default void onVideoStartResult(Constants.QResult result) {}

    /** AuthFailed when the user refuses screen capture. */
    default void onScreenStartResult(Constants.QResult result) {}

    /**
     * type switches between VoIP and PSTN for that user.
     */
    default void onUserAudioCallTypeChanged(long userId, Constants.AudioCallType type) {}

    /** Answers RtcEngine.callout. */
    default void onCalloutResult(String phoneNo, Constants.QResult result) {}

    /** Data a user sent with RtcEngine.sendAudioControlMessage. */
    default void onUserAudioControlMessageReceived(long userId, byte[] data) {}
}
