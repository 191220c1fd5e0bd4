/*
 * Holds every enum the API exchanges with the native engine, nested as static members of one
 * holder class. Values cross the boundary as ints: QResult through a fixed code table with a
 * reverse lookup, WBToolType with an ordinal lookup, and the rest through getValue() alone. The
 * two reverse lookups fall back to Failed or None, so an unknown native value yields a constant
 * rather than an exception.
 */
package com.welvavia.rtc.api;

/**
 * Enums of the public API.
 * <p>
 * Numbering: getValue() is the int the native engine sends and reads. QResult has fixed codes
 * (see below). Every other enum with getValue() numbers its constants 0..n in declaration order,
 * so the order of the constants is part of the native contract and must not change. Enums
 * without getValue() are mapped by hand in the code that uses them.
 */
public class Constants {

    /** Result of API calls. OK 0, Fatal -1, Failed -2, InvalidArgs -3, InvalidState -4, NotImplemented -5, AuthFailed -6, NotSupported -9. */
    public enum QResult {
        OK(0),
        Fatal(-1),
        Failed(-2),
        InvalidArgs(-3),
        InvalidState(-4),
        NotImplemented(-5),
        AuthFailed(-6),
        NotSupported(-9);

        /**
         * Stored explicitly rather than taken from ordinal(), because the codes are negative and
         * skip -7 and -8.
         */
        private final int mValue;

        QResult(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /** Maps a native result code; an unknown code gives Failed. */
        public static QResult valueOf(int value) {
            // Linear scan over the eight constants: -4 returns InvalidState, while -7 or 1 return
            // Failed, so after mapping an unknown code cannot be told apart from a real -2.
            for (QResult result : values()) {
                if (result.mValue == value) {
                    return result;
                }
            }
            return Failed;
        }
    }

    /** Video profile presets: Lowest 160x90, Low 320x180, Standard 640x360, HD720P 1280x720, HD1080P 1920x1080. */
    public enum VideoProfileType {
        Lowest,
        Low,
        Standard,
        HD720P,
        HD1080P;

        /**
         * Ordinal-based: Lowest is 0, Standard 2 and HD1080P 4, so Standard as used by
         * ExampleActivity yields 2.
         */
        public int getValue() { return ordinal(); }
    }

    /** Processor kinds for RtcEngine.setMediaProcessor. */
    public enum MediaProcessorType {
        VideoTexturePreprocessor,
        AudioCaptureExProcessor,
        AudioCaptureExEffectProcessor,
        AudioRenderExProcessor;

        /**
         * VideoTexturePreprocessor is 0 and AudioRenderExProcessor 3; the three audio kinds pair
         * with an RtcAudioExProcessor.
         */
        public int getValue() { return ordinal(); }
    }

    /** Options for RtcEngine.setOption; the comment names the value class each one takes. */
    public enum PanoOptionType {
        FaceBeautify,               // FaceBeautifyParams
        PanoOptionBuiltinTransform, // BuiltinTransformParams
        EnablePanoAudioProfile,     // RtcAudioProfile
        VideoQuadTransform,         // QuadTransformParams
        AudioPreProcessMode,        // AudioPreProcessModeOption
        AudioNoiseSuppressionLevel, // AudioNoiseSuppressionLevelOption
        AudioAutoGainControl,       // AudioAutoGainControlOption
        AudioVoiceChangerMode,      // AudioVoiceChangerOption
        ScreenOptimization,         // Boolean
        VideoBrightnessAdjuster,    // VideoBrightnessParams
        AudioBwe,                   // Boolean
        AudioStartWithPlayback,     // Boolean
        AudioAecSuppressionLevel,   // AudioSoftwareAecLevelOption
        EnableAudioEarMonitoring,   // Boolean
        EnableUploadDebugLogs,      // Boolean
        EnableUploadAudioDump;      // Boolean

        /**
         * The option number is the ordinal, so ScreenOptimization is 8 and EnableUploadAudioDump
         * 15; adding an option anywhere but the end renumbers every option after it.
         */
        public int getValue() { return ordinal(); }
    }

    /** Audio equalization presets. */
    public enum AudioEqualizationMode {
        /**
         * None is 0 here and in AudioReverbMode, so the off setting is the zero value in both.
         */
        None,
        Bass,
        Vocal;

        public int getValue() { return ordinal(); }
    }

    /** Audio reverb presets. */
    public enum AudioReverbMode {
        None,
        Studio,
        Concert;

        public int getValue() { return ordinal(); }
    }

    /** Capture frame rate: Low about 15 fps, Standard about 30 fps. */
    public enum VideoFrameRateType {
        Low,
        Standard;

        public int getValue() { return ordinal(); }
    }

    /** Topic of RtcEngine.FeedbackInfo. */
    public enum FeedbackType {
        General,
        Audio,
        Video;

        public int getValue() { return ordinal(); }
    }

    /** Device performance rating from RtcEngine.queryDeviceRating. */
    public enum DeviceRating {
        Unavailable,
        Low,
        Medium,
        High;

        /**
         * Unavailable is 0, so a rating of 0 means no rating at all rather than a low one.
         */
        public int getValue() { return ordinal(); }
    }

    /** Audio playout devices for RtcAudioDeviceManager.setPlayoutDevice. */
    public enum AudioDevice {
        /**
         * Without getValue() the ordinals here carry no native meaning; reordering affects only
         * the code that maps these constants.
         */
        Speakerphone,
        WiredHeadset,
        Earpiece,
        Bluetooth
    }

    /** Audio codec in media stats (native codes 1..5 are mapped by RtcMediaStatsHandler). */
    public enum AudioCodecType {
        /**
         * Unknown at ordinal 0 leaves G711 to OPUS at ordinals 1 to 5, matching the native codes
         * named above, though nothing in this class relies on that.
         */
        Unknown,
        G711,
        G722,
        ILBC,
        ISAC,
        OPUS
    }

    /** Video codec in media stats (native codes 1, 2 are mapped by RtcMediaStatsHandler). */
    public enum VideoCodecType {
        Unknown,
        H264,
        AV1X
    }

    /** Sample rate of RtcAudioProfile. */
    public enum PanoAudioSampleRate {
        /**
         * Sent as 0 or 1, not as a rate in Hz: 48 kHz is value 1.
         */
        AudioSampleRate16KHz,
        AudioSampleRate48KHz;

        public int getValue() { return ordinal(); }
    }

    /** Channel count of RtcAudioProfile. */
    public enum PanoAudioChannel {
        Mono,
        Stereo;

        public int getValue() { return ordinal(); }
    }

    /** Echo cancellation of RtcEngineConfig. Default is 1, the default of RtcAndroidConfig. */
    public enum AudioAecType {
        /**
         * Default is ordinal 1, the value named as default above; moving it would change the
         * number the default sends.
         */
        Off,
        Default,
        Software;

        public int getValue() { return ordinal(); }
    }

    /** Hardware video codec use of RtcEngineConfig. */
    public enum VideoHwAccelerationType {
        None,
        EncodeOnly,
        DecodeOnly,
        /**
         * Both is 3, numerically EncodeOnly 1 and DecodeOnly 2 combined as bit flags, though
         * nothing here treats the value as a mask.
         */
        Both;

        public int getValue() { return ordinal(); }
    }

    /** Value of PanoOptionType.AudioPreProcessMode. */
    public enum AudioPreProcessModeOption {
        Default,
        Music;

        public int getValue() { return ordinal(); }
    }

    /** Value of PanoOptionType.AudioNoiseSuppressionLevel. */
    public enum AudioNoiseSuppressionLevelOption {
        Default,
        Low,
        High;

        public int getValue() { return ordinal(); }
    }

    /** Value of PanoOptionType.AudioAutoGainControl. */
    public enum AudioAutoGainControlOption {
        /**
         * Default 0, Off 1, On 2: Off is not the zero value here, while in the level options 0 is
         * Default and Low is 1.
         */
        Default,
        Off,
        On;

        public int getValue() { return ordinal(); }
    }

    /** Value of PanoOptionType.AudioVoiceChangerMode. */
    public enum AudioVoiceChangerOption {
        None,
        Robot;

        public int getValue() { return ordinal(); }
    }

    /** Value of PanoOptionType.AudioAecSuppressionLevel. */
    public enum AudioSoftwareAecLevelOption {
        Default,
        Low,
        High;

        public int getValue() { return ordinal(); }
    }

    /** Audio mixing task state (native 0 is Started, anything else Finished). */
    public enum AudioMixingState {
        Started,
        Finished
    }

    /** Result of subscribing a user's audio, video or screen. */
    public enum MediaSubscribeResult {
        /**
         * Success is 0 and Failed 1, whereas in QResult 0 is OK and failures are negative.
         */
        Success,
        Failed;

        public int getValue() { return ordinal(); }
    }

    /** Why a user left the channel. */
    public enum UserLeaveReason {
        Normal,
        Expelled,
        Disconnected;

        public int getValue() { return ordinal(); }
    }

    /** Kind of audio device in onAudioDeviceStateChanged. */
    public enum AudioDeviceType {
        Unknown,
        Record,
        Playout;

        public int getValue() { return ordinal(); }
    }

    /** Audio device state in onAudioDeviceStateChanged. */
    public enum AudioDeviceState {
        Inactive,
        Active;

        public int getValue() { return ordinal(); }
    }

    /** Kind of video device in onVideoDeviceStateChanged. */
    public enum VideoDeviceType {
        Unknown,
        Capture;

        public int getValue() { return ordinal(); }
    }

    /** Video device state in onVideoDeviceStateChanged. */
    public enum VideoDeviceState {
        Removed,
        Added;

        public int getValue() { return ordinal(); }
    }

    /** Camera capture state in onVideoCaptureStateChanged. */
    public enum VideoCaptureState {
        Unknown,
        Started,
        Stopped;

        public int getValue() { return ordinal(); }
    }

    /** Channel failover state (native 0 Reconnecting, 1 Success, anything else Failed). */
    public enum FailoverState {
        Reconnecting,
        Success,
        Failed
    }

    /** How a user joined the audio: over the internet or by phone. */
    public enum AudioCallType {
        VoIP,
        PSTN;

        public int getValue() { return ordinal(); }
    }

    /** Network quality of a user in onNetworkQuality. */
    public enum QualityRating {
        /**
         * Unknown is 0 and Down 6; from Excellent 1 the rating gets worse as the number grows.
         */
        Unknown,
        Excellent,
        Good,
        Poor,
        Bad,
        VeryBad,
        Down;

        public int getValue() { return ordinal(); }
    }

    /** Image format of RtcSnapshotVideoOption. */
    public enum SnapshotVideoFormat {
        JPEG,
        PNG;

        public int getValue() { return ordinal(); }
    }

    /** Whiteboard image loading state. */
    public enum WBImageState {
        LoadStart,
        LoadComplete,
        LoadFail;

        public int getValue() { return ordinal(); }
    }

    /** Whiteboard HTML page loading state. */
    public enum WBHtmlState {
        /**
         * Shares its first two numbers with WBImageState; the third state is LoadTimeout here and
         * LoadFail there, both 2.
         */
        LoadStart,
        LoadComplete,
        LoadTimeout;

        public int getValue() { return ordinal(); }
    }

    /** Whiteboard and annotation role. */
    public enum WBRoleType {
        Admin,
        Attendee,
        Viewer;

        public int getValue() { return ordinal(); }
    }

    /** Whiteboard and annotation drawing tool. None lets touches pass through the whiteboard view. */
    public enum WBToolType {
        None,
        Path,
        Line,
        Rect,
        Ellipse,
        Select,
        Eraser,
        Text;

        /**
         * Tool numbers run from None 0 to Text 7; Line, used by ExampleActivity, is 2.
         */
        public int getValue() { return ordinal(); }

        /** Maps a native tool type; an unknown value gives None. */
        public static WBToolType valueOf(int value) {
            // Overloads the built-in valueOf(String); the ordinal match acts like values()[value]
            // with a range check, so 5 gives Select and 8 or -1 give None.
            for (WBToolType type : values()) {
                if (type.ordinal() == value) {
                    return type;
                }
            }
            return None;
        }
    }

    /** What a whiteboard snapshot covers: the visible view or the whole page. */
    public enum WBSnapshotMode {
        View,
        Page;

        public int getValue() { return ordinal(); }
    }

    /** How a whiteboard background image or annotation is scaled. */
    public enum WBImageScalingMode {
        Fit,
        Fill;

        public int getValue() { return ordinal(); }
    }

    /** Fill of closed shapes. */
    public enum WBFillType {
        None,
        Color;

        public int getValue() { return ordinal(); }
    }

    /** Font style of whiteboard text (same numbers as android.graphics.Typeface styles). */
    public enum WBFontStyle {
        /**
         * Normal 0, Bold 1, Italic 2, BoldItalic 3 match Typeface.NORMAL, BOLD, ITALIC and
         * BOLD_ITALIC, so the value can be passed to Typeface as it is.
         */
        Normal,
        Bold,
        Italic,
        BoldItalic;

        public int getValue() { return ordinal(); }
    }

    /** What the whiteboard clear calls remove. */
    public enum WBClearType {
        All,
        Drawing,
        Background;

        public int getValue() { return ordinal(); }
    }

    /** Output image format of document conversion. */
    public enum WBDocConvertType {
        JPG,
        PNG;

        public int getValue() { return ordinal(); }
    }
}
