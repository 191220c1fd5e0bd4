/*
 * Declares the public RTC engine API and manages one process-wide implementation instance. create
 * builds or reuses that instance and initializes it, getInstance hands it out, and destroy tears
 * it down so a later create starts fresh. The abstract methods cover channel join and leave,
 * audio, video and screen capture and subscription, device controls, and accessors for feature
 * managers such as whiteboard, messaging and network. Callers must call create before getInstance,
 * which throws otherwise.
 */
package com.welvavia.rtc.api;

import android.content.Context;

import com.welvavia.rtc.impl.RtcEngineImpl;

import java.util.List;

import video.pano.rtc.base.util.SystemPermissionUtils;

/**
 * Core interface for RTC.
 */
public abstract class RtcEngine {
    /**
     * Stays null until create passes the context and native library checks; destroy clears it
     * again.
     */
    private static RtcEngineImpl mInstance = null;

    /**
     * @return RtcEngine object to operate.
     */
    public static RtcEngine create(RtcEngineConfig conf) throws Exception {
        // A missing context or a failed native library load returns null before any instance is
        // built.
        if (conf.context == null || !RtcEngineImpl.initNativeLibs()) {
            return null;
        }
        // Built only once; later calls reuse it and run initialize again with the new conf.
        if (mInstance == null) {
            mInstance = new RtcEngineImpl(conf);
        }
        Constants.QResult ret = mInstance.initialize(conf);
        // A non-OK result returns null but leaves the instance stored, so getInstance still
        // returns it until destroy.
        if (ret != Constants.QResult.OK) {
            return null;
        }
        return mInstance;
    }

    /**
     * call this method after call create RtcEngine to
     * get instance of RtcEngine for furthur use of this object.
     */
    public static RtcEngine getInstance() {
        // Throws instead of returning null, so a call before create, or after destroy, fails at
        // once.
        if (mInstance == null) {
            throw new IllegalStateException("You must init before calling this method!");
        }
        return mInstance;
    }

    public static void destroy() {
        if (mInstance != null) {
            // doDestroy runs before the field is cleared; a second destroy sees null and does
            // nothing.
            mInstance.doDestroy();
            mInstance = null;
        }
    }

    //******************** video related setup ***************//

    /**
     * call this method to set local view.
     */
    abstract public Constants.QResult setLocalVideoRender(IVideoRender view);

    /**
     * call this method to set video view for remote user.
     */
    abstract public Constants.QResult setRemoteVideoRender(long peerId, IVideoRender view);

    /**
     * Screen-share counterpart of setRemoteVideoRender, taking the same peer id and render types.
     */
    abstract public Constants.QResult setRemoteScreenRender(long peerId, IVideoRender view);

    /*********************************
     * RTC JOIN-LOOP
     *********************************/

    abstract public Constants.QResult joinChannel(String token, String channelId, long userId, RtcChannelConfig config);

    /**
     * call this method to leave the current channel.
     */
    abstract public Constants.QResult leaveChannel();

    /**
     * start audio subscribe and publish.
     */
    abstract public Constants.QResult startAudio();

    /**
     * stop audio subscribe and publish.
     */
    abstract public Constants.QResult stopAudio();

    /**
     * This overload uses a preset VideoProfileType; the other overload takes isFront first and an
     * RtcVideoConfig.
     */
    abstract public Constants.QResult startVideo(Constants.VideoProfileType profile, boolean isFront);

    abstract public Constants.QResult startScreen();

    abstract public Constants.QResult stopScreen();

    abstract public Constants.QResult startVideo(boolean isFront, RtcVideoConfig config);

    abstract public Constants.QResult stopVideo();

    // start(stop) preview the camera.
    abstract public Constants.QResult startPreview(Constants.VideoProfileType profile, boolean isFront);

    abstract public Constants.QResult switchCamera();

    abstract public Constants.QResult stopPreview();

    /**
     * Subscriptions are per peer id; only subscribeVideo also takes a profile, while the audio and
     * screen variants do not.
     */
    abstract public Constants.QResult subscribeAudio(long peerId);

    abstract public Constants.QResult unsubscribeAudio(long peerId);

    abstract public Constants.QResult subscribeVideo(long peerId, Constants.VideoProfileType profile);

    abstract public Constants.QResult unsubscribeVideo(long peerId);

    abstract public Constants.QResult muteAudio();

    abstract public Constants.QResult unmuteAudio();

    /**
     * mute/unmute video.
     */
    abstract public Constants.QResult muteVideo();

    abstract public Constants.QResult unmuteVideo();

    abstract public Constants.QResult subscribeScreen(long peerId);

    abstract public Constants.QResult unsubscribeScreen(long peerId);

    /**
     * set speaker
     */
    abstract public Constants.QResult setLoudspeakerStatus(boolean enable);

    abstract public boolean isLoudspeakerOn();

    /**
     * Mic mute/unmute
     */
    abstract public Constants.QResult setMicrophoneMuteStatus(boolean mute);

    /**
     * adjust record device vol
     */
    abstract public Constants.QResult setRecordDeviceVolume(int vol);

    abstract public int getRecordDeviceVolume();

    /**
     * adjust playout device vol.
     */
    abstract public Constants.QResult setPlayoutDeviceVolume(int vol);

    abstract public int getPlayoutDeviceVolume();

    /**
     * audio recording level
     */
    abstract public int getRecordingLevel();

    /**
     * audio playout level.
     */
    abstract public int getPlayoutLevel();

    //*********************************//
    // RTC ADVANCED FUNCTIONS
    /*********************************
     * Processors
     */

    abstract public RtcWhiteboard getWhiteboard();

    abstract public RtcWhiteboard getWhiteboardById(String wbId);

    abstract public Constants.QResult switchWhiteboard(String wbId);

    /**
     * These accessors return the engine's feature managers, each an interface declared in this
     * package.
     */
    abstract public PanoAnnotationManager getAnnotationMgr();

    abstract public RtcAudioMixingMgr getAudioMixingMgr();
    abstract public RtcNetworkManager getNetworkManager();

    abstract public RtcExternalAudioRecorder getExternalAudioRecorder();
    abstract public RtcExternalAudioPlayer getExternalAudioPlayer();

    abstract public RtcAudioDeviceManager getAudioDeviceManager();
    abstract public RtcVideoStreamManager getVideoStreamManager();
    abstract public RtcVideoDeviceManager getVideoDeviceManager();

    abstract public RtcMessageService getMessageService();
    abstract public RtcRemoteController getRemoteController();

    /*********************************
     * Misc functions.
     *********************************/

    abstract public Constants.QResult setMediaStatsObserver(RtcMediaStatsObserver observer);

    abstract public Constants.QResult setAudioIndication(RtcAudioIndication callback, int interval);

    abstract public Constants.QResult setFaceBeautify(boolean enable);

    abstract public Constants.QResult setFaceBeautifyIntensity(float intensity);

    /**
     * The processor and its param are untyped Objects; setDeviceBoundMediaProcessor adds a
     * deviceId in front and otherwise mirrors this method.
     */
    abstract public Constants.QResult setMediaProcessor(final Constants.MediaProcessorType type, final Object processor, final Object param);

    abstract public Constants.QResult setDeviceBoundMediaProcessor(final String deviceId, final Constants.MediaProcessorType type, final Object processor, final Object param);

    abstract public Constants.QResult setOption(final Constants.PanoOptionType type, final Object param);

    /**
     * Device-bound form of setOption, with the deviceId first.
     */
    abstract public Constants.QResult setDeviceBoundOption(final String deviceId, final Constants.PanoOptionType type, final Object param);

    abstract public Constants.QResult snapshotVideo(String outputDir, long userId, RtcSnapshotVideoOption option);

    // start or stop an audio dump process
    abstract public Constants.QResult startAudioDump(long size);

    abstract public Constants.QResult stopAudioDump();

    abstract public Constants.QResult setAudioEqualization(Constants.AudioEqualizationMode mode);

    abstract public Constants.QResult setAudioReverb(Constants.AudioReverbMode mode);

    abstract public Constants.QResult setAudioEarMonitoring(boolean ear);

    abstract public Constants.QResult setVideoFrameRate(Constants.VideoFrameRateType rate);

    abstract public Constants.QResult enableUploadDebugLogs(boolean enable);

    abstract public Constants.QResult enableUploadAudioDump(boolean enable);

    // Feedback detail information
    public static final class FeedbackInfo {
        /**
         * FeedbackInfo has public fields and no initializers, so unset strings are null and
         * uploadLogs is false until set.
         */
        public Constants.FeedbackType type;        // Feedback type

        public String description;                 // Problem description entered by user
        public String contact;                     // User contact information

        public boolean uploadLogs;                 // Whether to upload logs
        public String extraInfo;                         // Extra information
        public String productName;                       // Calling product name
    }

    abstract public Constants.QResult sendFeedback(FeedbackInfo info);

    /**
     * The message is passed as raw bytes with no framing at this level.
     */
    abstract public Constants.QResult sendAudioControlMessage(byte[] msg);

    abstract public Constants.DeviceRating queryDeviceRating();

    // parameters set to rtc-engine
    abstract public Constants.QResult setParameters(String params);

    /**
     * bindToUser is passed alongside the phone number; dropCall takes the same number string.
     */
    abstract public Constants.QResult callout(String phoneNo, boolean bindToUser);

    abstract public Constants.QResult dropCall(String phoneNo);

    abstract public String getSdkVersion();

    abstract public long getNativeHandle();

    public static List<String> checkPermission(Context context) {
        // Returns whatever list SystemPermissionUtils.checkPermission produces for the given
        // context.
        return SystemPermissionUtils.checkPermission(context);
    }
}
