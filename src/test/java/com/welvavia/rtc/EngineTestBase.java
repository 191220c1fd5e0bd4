/*
 * Gives each test a fresh RtcEngine built from engineConfig() and tears it down with
 * RtcEngine.destroy(), so no engine outlives a test. Engine callbacks go to callback, which
 * appends a short text form of each event to events, and tests compare that list with expected
 * strings. join() enters a fixed channel as user 7, and idle() runs main-looper work that is
 * already due.
 */
package com.welvavia.rtc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.welvavia.rtc.api.Constants;
import com.welvavia.rtc.api.RtcChannelConfig;
import com.welvavia.rtc.api.RtcEngine;
import com.welvavia.rtc.api.RtcEngineCallback;
import com.welvavia.rtc.api.RtcEngineConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Creates the engine with the native stand-in loaded and records the app callbacks as text. */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTestBase {
    /**
     * Never cleared here; tests clear it themselves, and subclasses may fill it from callbacks of
     * their own.
     */
    protected final List<String> events = new ArrayList<>();
    protected Application app;
    protected RtcEngine engine;

    protected final RtcEngineCallback callback = new RtcEngineCallback() {
        @Override public void onChannelJoinConfirm(Constants.QResult result) { events.add("join " + result); }
        @Override public void onChannelLeaveIndication(Constants.QResult result) { events.add("leave " + result); }
        @Override public void onAudioStartResult(Constants.QResult result) { events.add("audio " + result); }
        @Override public void onVideoStartResult(Constants.QResult result) { events.add("video " + result); }
        @Override public void onScreenStartResult(Constants.QResult result) { events.add("screen " + result); }
        @Override public void onChannelFailover(Constants.FailoverState state) { events.add("failover " + state); }
        @Override public void onNetworkQuality(long userId, Constants.QualityRating quality) { events.add("quality " + userId + " " + quality); }
        @Override public void onCalloutResult(String phoneNo, Constants.QResult result) { events.add("callout " + phoneNo + " " + result); }
        // The filename is left out of the snapshot event text.
        @Override public void onVideoSnapshotCompleted(boolean succeed, long userId, String filename) { events.add("snapshot " + succeed + " " + userId); }
        @Override public void onUserAudioSubscribe(long userId, Constants.MediaSubscribeResult result) { events.add("subscribe audio " + userId + " " + result); }
    };

    /**
     * Public, so a test can call it again after RtcEngine.destroy() to build a new engine from the
     * same config.
     */
    @Before
    public void createEngine() throws Exception {
        app = RuntimeEnvironment.getApplication();
        engine = RtcEngine.create(engineConfig());
    }

    /**
     * Subclasses can override this to change the config that every create here uses.
     */
    protected RtcEngineConfig engineConfig() {
        RtcEngineConfig config = new RtcEngineConfig();
        config.context = app;
        config.appId = "app";
        config.server = "localhost";
        config.callback = callback;
        return config;
    }

    @After
    public void destroyEngine() {
        // Runs after every test, failed or not, so each test starts without the previous engine.
        RtcEngine.destroy();
    }

    protected Constants.QResult join() {
        // User id 7 is the id that appears in expected strings such as "quality 7 Excellent"; the
        // result is returned unchecked so tests can assert it.
        return engine.joinChannel("token", "channel", 7, new RtcChannelConfig());
    }

    protected static void idle() {
        // Runs only tasks already due and does not move the paused clock forward, unlike
        // CoursePageTest's settle.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
