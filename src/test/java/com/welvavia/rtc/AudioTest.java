/*
 * Exercises the engine's audio API end to end. It covers processor frame delivery, mute and level
 * reporting, subscription, device routing checked against the system AudioManager, effects and
 * dumps, indication callbacks, and mixing state dispatch. engine, events, app and join come from
 * EngineTestBase. Most tests join first and check the QResult of every call, and some also check
 * the event strings collected in events.
 */
package com.welvavia.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.welvavia.rtc.api.Constants;
import com.welvavia.rtc.api.Constants.QResult;
import com.welvavia.rtc.api.RtcAudioDeviceManager;
import com.welvavia.rtc.api.RtcAudioExProcessor;
import com.welvavia.rtc.api.RtcAudioIndication;
import com.welvavia.rtc.api.RtcAudioMixingMgr;
import com.welvavia.rtc.api.model.RtcAudioLevel;
import com.welvavia.rtc.api.model.RtcAudioProfile;
import com.welvavia.rtc.impl.RtcEngineImpl;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class AudioTest extends EngineTestBase {
    @Test
    public void startMuteSubscribeAndStopAudio() {
        List<String> frames = new ArrayList<>();
        // Records each frame as buffer capacity, samples, channels and rate, so one string
        // captures the frame's shape; the same processor serves both capture and render.
        RtcAudioExProcessor processor = (data, samples, channels, sampleRate) -> frames.add(data.capacity() + " " + samples + " " + channels + " " + sampleRate);
        engine.setMediaProcessor(Constants.MediaProcessorType.AudioCaptureExProcessor, processor, null);
        engine.setMediaProcessor(Constants.MediaProcessorType.AudioRenderExProcessor, processor, null);
        RtcAudioProfile profile = new RtcAudioProfile();
        profile.sampleRate = Constants.PanoAudioSampleRate.AudioSampleRate16KHz;
        profile.channel = Constants.PanoAudioChannel.Stereo;
        // Set before join; the frame assertion below expects the 16 kHz stereo configured here.
        engine.setOption(Constants.PanoOptionType.EnablePanoAudioProfile, profile);
        assertEquals(QResult.OK, join());
        assertEquals(QResult.OK, engine.startAudio());
        assertTrue(events.contains("audio OK"));
        assertEquals(100, engine.getRecordingLevel());

        assertEquals(QResult.OK, engine.muteAudio());
        assertEquals(0, engine.getRecordingLevel());
        assertEquals(QResult.OK, engine.unmuteAudio());
        assertEquals(100, engine.getRecordingLevel());

        // Playout level stays 0 until a user is subscribed and drops back to 0 on unsubscribe.
        assertEquals(0, engine.getPlayoutLevel());
        assertEquals(QResult.OK, engine.subscribeAudio(9));
        assertTrue(events.contains("subscribe audio 9 Success"));
        // The frame strings asserted next work out as 160 samples = 16000 Hz x 10 ms, and 640
        // bytes = 160 samples x 2 channels x 2 bytes.
        assertEquals(100, engine.getPlayoutLevel());
        // one 10 ms frame of 16-bit silence to the capture processor at the start and to the render one at the subscription
        assertEquals(List.of("640 160 2 16000", "640 160 2 16000"), frames);
        assertEquals(QResult.OK, engine.unsubscribeAudio(9));
        assertEquals(0, engine.getPlayoutLevel());

        assertEquals(QResult.OK, engine.stopAudio());
        assertEquals(0, engine.getRecordingLevel());
    }

    @Test
    public void audioDeviceManagerRoutesAndReachesNative() {
        // The system AudioManager is read directly to confirm that routing reaches the platform,
        // not just the engine's own state.
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        RtcAudioDeviceManager devices = engine.getAudioDeviceManager();
        assertEquals(QResult.OK, join());
        // join starts the device on speakerphone
        assertTrue(engine.isLoudspeakerOn());
        assertTrue(audioManager.isSpeakerphoneOn());
        // Setters on the engine are read back through the device manager and the reverse, showing
        // that both act on one state.
        assertEquals(QResult.OK, engine.setLoudspeakerStatus(false));
        assertFalse(devices.isLoudspeakerOn());
        assertFalse(audioManager.isSpeakerphoneOn());
        assertEquals(QResult.OK, devices.setPlayoutDevice(Constants.AudioDevice.Speakerphone));
        assertTrue(audioManager.isSpeakerphoneOn());
        // without selection the app's pick is dropped: back to the default device (earpiece)
        assertEquals(QResult.OK, devices.enablePlayoutDeviceSelection(false));
        assertFalse(devices.isLoudspeakerOn());

        // The volumes set here reappear as the levels once recording and playback start: 60 and 40
        // below.
        assertEquals(QResult.OK, devices.setRecordDeviceVolume(60));
        assertEquals(60, engine.getRecordDeviceVolume());
        assertEquals(QResult.OK, engine.setPlayoutDeviceVolume(40));
        assertEquals(40, devices.getPlayoutDeviceVolume());

        assertEquals(QResult.OK, devices.startAudioRecording());
        assertEquals(60, devices.getRecordingLevel());
        // Muting through the engine while recording through the device manager still zeroes the
        // device manager's level.
        assertEquals(QResult.OK, engine.setMicrophoneMuteStatus(true));
        assertEquals(0, devices.getRecordingLevel());
        assertEquals(QResult.OK, devices.setMicrophoneMuteStatus(false));
        assertEquals(QResult.OK, devices.stopAudioRecording());
        assertEquals(0, devices.getRecordingLevel());

        assertEquals(QResult.OK, devices.startAudioPlayback());
        assertEquals(40, devices.getPlayoutLevel());
        // Muting playout data zeroes the level without stopping playback.
        assertEquals(QResult.OK, devices.setPlayoutDataMuteStatus(true));
        assertEquals(0, devices.getPlayoutLevel());
        assertEquals(QResult.OK, devices.setPlayoutDataMuteStatus(false));
        assertEquals(QResult.OK, devices.stopAudioPlayback());
        assertEquals(0, devices.getPlayoutLevel());

        // leaving stops the device, which restores the speakerphone state saved at join
        assertEquals(QResult.OK, engine.leaveChannel());
        assertFalse(audioManager.isSpeakerphoneOn());
    }

    @Test
    public void effectsProfileDumpAndControlMessage() {
        assertEquals(QResult.OK, join());
        assertEquals(QResult.OK, engine.setAudioEqualization(Constants.AudioEqualizationMode.Bass));
        assertEquals(QResult.OK, engine.setAudioReverb(Constants.AudioReverbMode.Studio));
        assertEquals(QResult.OK, engine.setAudioEarMonitoring(true));
        assertEquals(QResult.OK, engine.setOption(Constants.PanoOptionType.EnablePanoAudioProfile, new RtcAudioProfile()));
        // An Integer where an RtcAudioProfile is expected is rejected as InvalidArgs.
        assertEquals(QResult.InvalidArgs, engine.setOption(Constants.PanoOptionType.EnablePanoAudioProfile, 48000));
        assertEquals(QResult.OK, engine.startAudioDump(1 << 20));
        assertEquals(QResult.OK, engine.stopAudioDump());
        // Two arbitrary bytes; only the OK result is checked.
        assertEquals(QResult.OK, engine.sendAudioControlMessage(new byte[] {1, 2}));
    }

    @Test
    public void audioIndicationChecksIntervalThenDeliversLevelsAndEchoDelay() {
        List<String> got = new ArrayList<>();
        RtcAudioIndication indication = new RtcAudioIndication() {
            @Override public void onUserAudioLevel(RtcAudioLevel info) { got.add("level " + info.userId + " " + info.level + " " + info.active); }
            @Override public void onEchoDelayChanged(int delayMs) { got.add("echo " + delayMs); }
        };
        assertEquals(QResult.OK, join());
        // Interval 10 is rejected and 11 accepted. The rejected call registers nothing, as the
        // empty list after startAudio shows.
        assertEquals(QResult.InvalidArgs, engine.setAudioIndication(indication, 10));
        assertEquals(QResult.OK, engine.startAudio());
        assertTrue(got.isEmpty());

        assertEquals(QResult.OK, engine.setAudioIndication(indication, 11));
        // startAudio then delivers exactly one level report for user 7 at 100, active, and one
        // echo delay of 0.
        assertEquals(QResult.OK, engine.startAudio());
        assertEquals(List.of("level 7 100 true", "echo 0"), got);

        got.clear();
        // A null indication unregisters; interval 200 passes the check, yet nothing is delivered.
        assertEquals(QResult.OK, engine.setAudioIndication(null, 200));
        assertEquals(QResult.OK, engine.startAudio());
        assertTrue(got.isEmpty());
    }

    @Test
    public void audioMixingStateReachesMixingManagerCallback() {
        List<String> got = new ArrayList<>();
        RtcAudioMixingMgr mixing = engine.getAudioMixingMgr();
        assertEquals(QResult.OK, mixing.setCallback((taskId, state) -> got.add(taskId + " " + state)));
        // The cast lets the test call onAudioMixingStateChanged itself instead of running a real
        // mixing task.
        RtcEngineImpl impl = (RtcEngineImpl) engine;
        impl.onAudioMixingStateChanged(3, 0);
        impl.onAudioMixingStateChanged(3, 1);
        // Per the expected list, code 0 maps to Started, and both 1 and 7 map to Finished.
        impl.onAudioMixingStateChanged(4, 7);
        assertEquals(List.of("3 Started", "3 Finished", "4 Finished"), got);

        // Once the callback is cleared, further state changes are dropped, so the list stays at
        // three entries.
        mixing.setCallback(null);
        impl.onAudioMixingStateChanged(5, 0);
        assertEquals(3, got.size());
    }
}
