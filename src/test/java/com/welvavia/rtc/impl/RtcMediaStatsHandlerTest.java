/*
 * Checks that RtcMediaStatsHandler turns JSON stats reports into typed stats objects. The
 * "metrics" key picks the observer method, the other keys fill the fields, and codec numbers map
 * to codec enums. The observer set before each test prints each call as one text line, so a whole
 * run compares as one ordered list. Reports that are not JSON, lack a tag, carry an unknown tag or
 * miss any key reach no observer method.
 */
package com.welvavia.rtc.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvavia.rtc.api.Constants;
import com.welvavia.rtc.api.RtcMediaStatsObserver;
import com.welvavia.rtc.api.model.stats.RtcAudioRecvStats;
import com.welvavia.rtc.api.model.stats.RtcAudioSendStats;
import com.welvavia.rtc.api.model.stats.RtcSystemStats;
import com.welvavia.rtc.api.model.stats.RtcVideoBweStats;
import com.welvavia.rtc.api.model.stats.RtcVideoRecvStats;
import com.welvavia.rtc.api.model.stats.RtcVideoSendStats;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Feeds JSON reports to the handler as native code does. */
@RunWith(RobolectricTestRunner.class)
public class RtcMediaStatsHandlerTest {
    /**
     * Holds the keys shared by every video report and ends in a comma, so callers splice it
     * between the tag and the report's own keys.
     */
    private static final String VIDEO = "\"bytes\":1000,\"br\":800,\"losscnt\":2,\"loss\":0.5,\"pli\":3,\"w\":320,\"h\":180,\"fps\":15,";

    private final List<String> mCalls = new ArrayList<>();
    /**
     * JUnit makes a new instance per test method, so each test gets a fresh handler and a fresh
     * call list, with the observer set once by setObserver.
     */
    private final RtcMediaStatsHandler mHandler = new RtcMediaStatsHandler();

    @Before
    public void setObserver() {
        mHandler.setMediaStatsObserver(new RtcMediaStatsObserver() {
            @Override public void onVideoSendStats(RtcVideoSendStats stats) {
                // Each observer method prints only the fields the test checks, in the formats the
                // expected list in eachMetricsTagReachesItsObserverMethod spells out.
                mCalls.add("vtx " + stats.streamId + " " + stats.bytesSent + " " + stats.lossRatio + " " + stats.width + "x" + stats.height + " " + stats.codecType);
            }
            @Override public void onVideoRecvStats(RtcVideoRecvStats stats) {
                mCalls.add("vrx " + stats.userId + " " + stats.streamId + " " + stats.plisSent + " " + stats.codecType);
            }
            @Override public void onAudioSendStats(RtcAudioSendStats stats) {
                mCalls.add("atx " + stats.inputLevel + " " + stats.inputActiveFlag + " " + stats.codecType);
            }
            @Override public void onAudioRecvStats(RtcAudioRecvStats stats) {
                mCalls.add("arx " + stats.userId + " " + stats.stutterScore + " " + stats.jitterBufferDelay + " " + stats.endToEndDelay + " " + stats.codecType);
            }
            @Override public void onScreenSendStats(RtcVideoSendStats stats) { mCalls.add("stx " + stats.width + " " + stats.codecType); }
            @Override public void onScreenRecvStats(RtcVideoRecvStats stats) { mCalls.add("srx " + stats.userId + " " + stats.codecType); }
            @Override public void onVideoBweStats(RtcVideoBweStats stats) {
                mCalls.add("vbwe " + stats.bandwidth + " " + stats.encodeBitrate + " " + stats.transmitBitrate + " " + stats.retransmitBitrate);
            }
            @Override public void onSystemStats(RtcSystemStats stats) {
                mCalls.add("sys " + stats.totalCpuUsage + " " + stats.memoryUsage + " " + stats.totalPhysMemory + " " + stats.workingSetSize);
            }
        });
    }

    @Test
    public void eachMetricsTagReachesItsObserverMethod() {
        mHandler.onJsonStatsReport("{\"metrics\":\"vtx\",\"streamId\":1," + VIDEO + "\"rtt\":9,\"codec\":1}");
        mHandler.onJsonStatsReport("{\"metrics\":\"vrx\",\"userId\":\"42\",\"streamId\":2," + VIDEO + "\"codec\":2}");
        // A level of 40000 comes out as -25536, which is 40000 - 65536: the value wraps as a
        // signed 16-bit number would.
        mHandler.onJsonStatsReport("{\"metrics\":\"atx\",\"bytes\":1,\"br\":2,\"losscnt\":0,\"loss\":0,\"rtt\":3,"
                + "\"level\":40000,\"active\":true,\"codec\":5}");
        mHandler.onJsonStatsReport("{\"metrics\":\"arx\",\"userId\":\"43\",\"bytes\":1,\"br\":2,\"losscnt\":0,\"loss\":0,"
                + "\"level\":7,\"stutter\":4,\"codec\":1,\"jbDelay\":60,\"end2endDelay\":120,\"rtt\":30}");
        // Video codec 1 maps to H264 and 2 to AV1X, while 3 here and 0 below give Unknown. Audio
        // codec 5 maps to OPUS and 1 to G711.
        mHandler.onJsonStatsReport("{\"metrics\":\"stx\"," + VIDEO + "\"rtt\":9,\"codec\":3}");
        mHandler.onJsonStatsReport("{\"metrics\":\"srx\",\"userId\":\"44\"," + VIDEO + "\"codec\":0}");
        // Bandwidth and system reports carry their own keys and no codec.
        mHandler.onJsonStatsReport("{\"metrics\":\"vbwe\",\"bw\":5,\"encbr\":6,\"txbr\":7,\"rtxbr\":8}");
        mHandler.onJsonStatsReport("{\"metrics\":\"sys\",\"cpu\":12,\"mem\":34,\"phys\":4096,\"wset\":1024}");

        assertEquals(List.of(
                "vtx 1 1000 0.5 320x180 H264",
                "vrx 42 2 3 AV1X",
                "atx -25536 true OPUS",
                "arx 43 4 60 120 G711",
                "stx 320 Unknown",
                "srx 44 Unknown",
                "vbwe 5 6 7 8",
                "sys 12 34 4096 1024"), mCalls);
    }

    @Test
    public void badReportsAreDropped() {
        // Malformed text, a report without "metrics" and an unknown tag are all dropped, and no
        // exception reaches the caller.
        mHandler.onJsonStatsReport("not json");
        mHandler.onJsonStatsReport("{\"cpu\":1}");
        mHandler.onJsonStatsReport("{\"metrics\":\"unknown\"}");
        // one key missing (no "phys") drops the whole report
        mHandler.onJsonStatsReport("{\"metrics\":\"sys\",\"cpu\":12,\"mem\":34,\"wset\":1024}");
        // This audio report lacks only "codec", and that alone is enough to drop it.
        mHandler.onJsonStatsReport("{\"metrics\":\"atx\",\"bytes\":1,\"br\":2,\"losscnt\":0,\"loss\":0,\"rtt\":3,"
                + "\"level\":1,\"active\":true}");
        assertTrue(mCalls.isEmpty());

        // Numbers outside the mapped ones, such as audio 6 and video -1, give Unknown instead of
        // failing.
        assertEquals(Constants.AudioCodecType.Unknown, mHandler.toAudioCodecType(6));
        assertEquals(Constants.VideoCodecType.Unknown, mHandler.toVideoCodecType(-1));
    }
}
