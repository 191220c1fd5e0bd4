/*
 * Calls RtcEngine's option, parameter, feedback and logging methods and checks their results, then
 * plays server engine settings through RtcEngineImpl.onUpdateEngineSettings and checks their
 * effect on the audio mode and on the video hardware acceleration choice. Codecs are registered
 * with ShadowMediaCodecList and network changes are sent as broadcasts, so the results depend on
 * what the Robolectric shadows report. The acceleration mode is read from a private method through
 * reflection.
 */
package com.welvavia.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welvavia.rtc.api.Constants.AudioPreProcessModeOption;
import com.welvavia.rtc.api.Constants.DeviceRating;
import com.welvavia.rtc.api.Constants.FeedbackType;
import com.welvavia.rtc.api.Constants.PanoOptionType;
import com.welvavia.rtc.api.Constants.QResult;
import com.welvavia.rtc.api.Constants.VideoHwAccelerationType;
import com.welvavia.rtc.api.RtcEngine;
import com.welvavia.rtc.api.RtcEngineConfig;
import com.welvavia.rtc.api.model.FaceBeautifyParams;
import com.welvavia.rtc.impl.RtcEngineImpl;

import org.junit.Test;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Method;

/** Options, parameters, feedback, the engine settings update and network changes reaching the native engine. */
public class OptionsTest extends EngineTestBase {
    @Test
    public void optionsAndFeedbackReachTheNativeEngine() {
        // Each option gets the value type it expects: an enum for the pre-process mode and a
        // Boolean for AudioBwe.
        assertEquals(QResult.OK, engine.setOption(PanoOptionType.AudioPreProcessMode, AudioPreProcessModeOption.Music));
        assertEquals(QResult.OK, engine.setOption(PanoOptionType.AudioBwe, true));
        assertEquals(QResult.OK, engine.setParameters("{\"key\":1}"));
        assertEquals(QResult.OK, engine.enableUploadDebugLogs(true));
        assertEquals(QResult.OK, engine.enableUploadAudioDump(false));
        RtcEngine.FeedbackInfo info = new RtcEngine.FeedbackInfo();
        info.type = FeedbackType.Audio;
        info.description = "echo";
        info.uploadLogs = true;
        assertEquals(QResult.OK, engine.sendFeedback(info));
        // Any rating other than Unavailable passes.
        assertNotEquals(DeviceRating.Unavailable, engine.queryDeviceRating());
    }

    @Test
    public void setOptionChecksValueTypes() {
        // Options with a typed value refuse a value of the wrong kind: an Integer where an enum or
        // other type is needed, or a Boolean for FaceBeautify.
        assertEquals(QResult.InvalidArgs, engine.setOption(PanoOptionType.AudioPreProcessMode, 1));
        assertEquals(QResult.InvalidArgs, engine.setOption(PanoOptionType.ScreenOptimization, 1));
        assertEquals(QResult.InvalidArgs, engine.setOption(PanoOptionType.FaceBeautify, true));
        // generic options: Boolean and Integer pass, anything else is not implemented
        assertEquals(QResult.OK, engine.setOption(PanoOptionType.EnableAudioEarMonitoring, 1));
        assertEquals(QResult.NotImplemented, engine.setOption(PanoOptionType.EnableAudioEarMonitoring, "on"));

        FaceBeautifyParams params = new FaceBeautifyParams();
        // A device-bound option needs a non-empty device id, a value of the option's type, and an
        // option that is device-bound at all; AudioBwe with a valid Boolean is refused for that
        // last reason.
        assertEquals(QResult.InvalidArgs, engine.setDeviceBoundOption("", PanoOptionType.FaceBeautify, params));
        assertEquals(QResult.InvalidArgs, engine.setDeviceBoundOption("camera-1", PanoOptionType.FaceBeautify, 1));
        assertEquals(QResult.InvalidArgs, engine.setDeviceBoundOption("camera-1", PanoOptionType.AudioBwe, true));
    }

    @Test
    public void engineSettingsUpdateAppliesAudioModeOnTheUiThread() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        RtcEngineImpl impl = (RtcEngineImpl) engine;
        join();
        // Joining switches the audio mode to MODE_IN_COMMUNICATION.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        // The update arrives on a thread other than the UI thread, as it would from the server;
        // joining that thread ensures the call has returned before the check.
        Thread server = new Thread(() -> impl.onUpdateEngineSettings("{\"AudioMode\":2}", false));
        server.start();
        server.join();
        // The mode is unchanged until idle() runs the main looper, which shows the change is
        // posted there.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        idle();
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());

        // with the external player enabled at join, the mode stays as the app has it
        engine.leaveChannel();
        engine.getExternalAudioPlayer().setEnableStatus(true);
        join();
        impl.onUpdateEngineSettings("{\"AudioMode\":3}", false);
        idle();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    private static void addH264Codec(String name, boolean encoder) {
        // An H.264 ("video/avc") format at 1280x720 with YUV420Flexible color; with these codecs
        // registered the test expects hardware acceleration to stay available.
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 1280, 720);
        MediaCodecInfo.CodecCapabilities caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format).setIsEncoder(encoder)
                .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                .setCapabilities(caps).build());
    }

    /** Re-initializes with the user's choice and reads the mode the engine passes to native code. */
    private VideoHwAccelerationType effectiveHw(VideoHwAccelerationType userChoice) throws Exception {
        // No appId or server is set; only the context, callback and acceleration choice matter
        // here.
        RtcEngineConfig config = new RtcEngineConfig();
        config.context = app;
        config.callback = callback;
        config.videoHwAcceleration = userChoice;
        RtcEngine.create(config);
        // getVideoHwAccelerationType is private, so it is looked up and made accessible through
        // reflection.
        Method method = RtcEngineImpl.class.getDeclaredMethod("getVideoHwAccelerationType");
        method.setAccessible(true);
        return (VideoHwAccelerationType) method.invoke(engine);
    }

    @Test
    public void hardwareCodecChoiceIsOnlyNarrowed() throws Exception {
        addH264Codec("OMX.qcom.video.encoder.avc", true);
        addH264Codec("OMX.qcom.video.decoder.avc", false);
        // With both codecs present the user's choice comes back unchanged, and DecodeOnly is never
        // widened to Both.
        assertEquals(VideoHwAccelerationType.Both, effectiveHw(VideoHwAccelerationType.Both));
        assertEquals(VideoHwAccelerationType.DecodeOnly, effectiveHw(VideoHwAccelerationType.DecodeOnly));

        RtcEngineImpl impl = (RtcEngineImpl) engine;
        // The server turning off the hardware decoder narrows Both to EncodeOnly.
        impl.onUpdateEngineSettings("{\"VideoHwDecoder\":\"false\"}", true);
        assertEquals(VideoHwAccelerationType.EncodeOnly, effectiveHw(VideoHwAccelerationType.Both));
        // This update names only the encoder, and the result is DecodeOnly rather than None, so it
        // replaced the earlier decoder setting instead of adding to it.
        impl.onUpdateEngineSettings("{\"VideoHwEncoder\":\"false\"}", false);
        assertEquals(VideoHwAccelerationType.DecodeOnly, effectiveHw(VideoHwAccelerationType.Both));

        // settings saved by an earlier run are read when the engine is created
        RtcEngine.destroy();
        // Written straight to the settings file between destroy and create; commit writes
        // synchronously, so createEngine can read the value.
        app.getSharedPreferences("panortc-settings", Context.MODE_PRIVATE).edit().putString("VideoHwEncoder", "false").commit();
        createEngine();
        assertEquals(VideoHwAccelerationType.DecodeOnly, effectiveHw(VideoHwAccelerationType.Both));

        // without hardware codecs on the device nothing is left
        ShadowMediaCodecList.reset();
        // With the registered codecs removed, even a choice of Both yields None, whatever the
        // saved settings allow.
        assertEquals(VideoHwAccelerationType.None, effectiveHw(VideoHwAccelerationType.Both));
    }

    @Test
    public void networkChangeReachesTheNativeEngine() {
        join();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network becomes the active network of the shadowed
        // ConnectivityManager.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The broadcast is delivered on the main looper, so idle() must run before the check.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // The engine's reaction shows up as a quality event for user 7, in the base callback's
        // format.
        assertEquals("quality 7 Excellent", events.get(events.size() - 1));
    }
}
