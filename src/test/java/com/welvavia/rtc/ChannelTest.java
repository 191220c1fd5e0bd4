/*
 * Drives the engine's channel flow with a callback that logs every call by its method name, then
 * plays server-side events by calling RtcEngineImpl's callback entry points directly and checks
 * the text each one produces. Join and leave are checked against the Wi-Fi lock count kept by the
 * Robolectric WifiManager shadow, and a rejoin is tried after each way a session can end. Every
 * test starts from the base class's join(), which uses user id 7, so that id appears in the
 * expected strings.
 */
package com.welvavia.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.welvavia.rtc.api.Constants.QResult;
import com.welvavia.rtc.api.Constants.QualityRating;
import com.welvavia.rtc.api.Constants.UserLeaveReason;
import com.welvavia.rtc.api.RtcChannelConfig;
import com.welvavia.rtc.api.RtcEngine;
import com.welvavia.rtc.api.RtcEngineCallback;
import com.welvavia.rtc.api.RtcEngineConfig;
import com.welvavia.rtc.impl.RtcEngineImpl;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

/** Channel join and leave, channel and user events, network quality and phone call-out; server-side events are played
 * through the engine's native callback methods. */
public class ChannelTest extends EngineTestBase {
    /**
     * The base class's engine field, cast so tests can call the callback entry points such as
     * onChannelFailover and onUserJoinIndication.
     */
    private RtcEngineImpl mEngineImpl;

    /** Re-creates the engine with a callback that records every event as "method arg arg". */
    @Before
    public void recordAllEvents() throws Exception {
        // JUnit runs the base class's @Before first, so app is already set when this config is
        // built.
        RtcEngineConfig config = new RtcEngineConfig();
        config.context = app;
        config.appId = "app";
        config.server = "localhost";
        config.callback = (RtcEngineCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {RtcEngineCallback.class}, (proxy, method, args) -> {
                    // equals, hashCode and toString are answered by the test instance instead of
                    // being logged, so comparing, hashing or printing the callback adds no events.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(this, args);
                    }
                    StringBuilder event = new StringBuilder(method.getName());
                    // A method without parameters gets a null args array and is logged as its bare
                    // name.
                    for (Object arg : args == null ? new Object[0] : args) {
                        event.append(' ').append(arg);
                    }
                    events.add(event.toString());
                    // null serves as the result of the void callback methods.
                    return null;
                });
        engine = RtcEngine.create(config);
        mEngineImpl = (RtcEngineImpl) engine;
    }

    private int wifiLocks() {
        // Counts the Wi-Fi locks currently held on the shadowed WifiManager; the tests expect one
        // after a confirmed join and none after a leave.
        return shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount();
    }

    /**
     * A channel config that differs from the default only in userName, used to probe the name
     * checks.
     */
    private static RtcChannelConfig named(String userName) {
        RtcChannelConfig config = new RtcChannelConfig();
        config.userName = userName;
        return config;
    }

    @Test
    public void joinConfirmHoldsWifiLockUntilLeave() {
        // The confirm is logged without idling the looper, so it arrives within joinChannel.
        assertEquals(QResult.OK, join());
        assertTrue(events.contains("onChannelJoinConfirm OK"));
        assertEquals(1, wifiLocks());
        // A second join while already in the channel is refused, and the lock count stays at one.
        assertEquals(QResult.InvalidState, join());

        assertEquals(QResult.OK, engine.leaveChannel());
        assertEquals(0, wifiLocks());
        assertEquals(QResult.OK, join());
    }

    @Test
    public void joinChannelRejectsBadArguments() {
        // An empty token, an empty channel name, or a user name containing '/' or a backslash is
        // each refused as InvalidArgs, and the still-empty events list shows that no callback
        // fires for a refused call.
        assertEquals(QResult.InvalidArgs, engine.joinChannel("", "channel", 7, new RtcChannelConfig()));
        assertEquals(QResult.InvalidArgs, engine.joinChannel("token", "", 7, new RtcChannelConfig()));
        assertEquals(QResult.InvalidArgs, engine.joinChannel("token", "channel", 7, named("a/b")));
        assertEquals(QResult.InvalidArgs, engine.joinChannel("token", "channel", 7, named("a\\b")));
        assertEquals(List.of(), events);
        assertEquals(QResult.OK, engine.joinChannel("token", "channel", 7, named("ann")));
    }

    @Test
    public void leaveIndicationAndFailedConfirmAllowRejoin() {
        join();
        // -100 reaches the app as Failed; the session ends, the lock is released and a new join is
        // accepted.
        mEngineImpl.onChannelLeaveIndication(-100);
        assertTrue(events.contains("onChannelLeaveIndication Failed"));
        assertEquals(0, wifiLocks());
        assertEquals(QResult.OK, join());

        // A failed confirm delivered after an accepted join also clears the joined state, so the
        // next join gives OK rather than InvalidState.
        mEngineImpl.onChannelJoinConfirm(QResult.AuthFailed.getValue());
        assertTrue(events.contains("onChannelJoinConfirm AuthFailed"));
        assertEquals(QResult.OK, join());
    }

    @Test
    public void serverChannelEventsReachTheApp() {
        join();
        // Drops the join's own events, so the list below holds only what these calls produce, in
        // order.
        events.clear();
        // As the expected list shows, 0, 1 and 9 reach the app as Reconnecting, Success and
        // Failed, and the unknown leave reason 99 falls back to Normal.
        mEngineImpl.onChannelFailover(0);
        mEngineImpl.onChannelFailover(1);
        mEngineImpl.onChannelFailover(9);
        mEngineImpl.onChannelCountDown(30);
        mEngineImpl.onUserJoinIndication(8, "bob");
        mEngineImpl.onUserLeaveIndication(8, UserLeaveReason.Expelled.getValue());
        mEngineImpl.onUserLeaveIndication(8, 99);
        assertEquals(Arrays.asList("onChannelFailover Reconnecting", "onChannelFailover Success", "onChannelFailover Failed",
                "onChannelCountDown 30", "onUserJoinIndication 8 bob", "onUserLeaveIndication 8 Expelled",
                "onUserLeaveIndication 8 Normal"), events);
    }

    @Test
    public void networkQualityReachesTheApp() {
        join();
        // The event list doubles as the failure message; joining as user 7 yields a Good rating
        // for that user.
        assertTrue(events.toString(), events.contains("onNetworkQuality 7 Good"));
        mEngineImpl.onNetworkQuality(8, QualityRating.Bad.getValue());
        mEngineImpl.onNetworkQuality(8, 99);
        // The out-of-range rating 99 becomes Unknown; only the last two events are compared
        // because the join logged others earlier.
        assertEquals(Arrays.asList("onNetworkQuality 8 Bad", "onNetworkQuality 8 Unknown"), events.subList(events.size() - 2, events.size()));
    }

    @Test
    public void calloutReportsItsResult() {
        join();
        // The callout's OK result is logged synchronously, before callout returns.
        assertEquals(QResult.OK, engine.callout("5550100", true));
        assertTrue(events.contains("onCalloutResult 5550100 OK"));
        assertEquals(QResult.OK, engine.dropCall("5550100"));
        // A later result for the same number, with code 77, is still reported after dropCall and
        // reaches the app as Failed.
        mEngineImpl.onCalloutResult("5550100", 77);
        assertTrue(events.contains("onCalloutResult 5550100 Failed"));
    }
}
