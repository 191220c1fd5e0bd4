/*
 * Checks that the engine's media reports reach one registered observer as typed stats objects
 * carrying the expected values. Every callback appends to a single list, and last() picks the
 * newest report of a type, so each assertion sees the state after the engine call just before it.
 * Clearing the observer is checked by comparing the list size around another engine call.
 */
package com.welvavia.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvavia.rtc.api.Constants;
import com.welvavia.rtc.api.Constants.QResult;
import com.welvavia.rtc.api.RtcMediaStatsObserver;
import com.welvavia.rtc.api.RtcView;
import com.welvavia.rtc.api.model.stats.RtcAudioRecvStats;
import com.welvavia.rtc.api.model.stats.RtcAudioSendStats;
import com.welvavia.rtc.api.model.stats.RtcSystemStats;
import com.welvavia.rtc.api.model.stats.RtcVideoBweStats;
import com.welvavia.rtc.api.model.stats.RtcVideoRecvStats;
import com.welvavia.rtc.api.model.stats.RtcVideoSendStats;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class StatsTest extends EngineTestBase {
    /**
     * Reports of every type in arrival order.
     */
    private final List<Object> mStats = new ArrayList<>();

    private final RtcMediaStatsObserver mObserver = new RtcMediaStatsObserver() {
        @Override public void onVideoSendStats(RtcVideoSendStats stats) { mStats.add(stats); }
        @Override public void onAudioSendStats(RtcAudioSendStats stats) { mStats.add(stats); }
        @Override public void onVideoRecvStats(RtcVideoRecvStats stats) { mStats.add(stats); }
        @Override public void onAudioRecvStats(RtcAudioRecvStats stats) { mStats.add(stats); }
        @Override public void onVideoBweStats(RtcVideoBweStats stats) { mStats.add(stats); }
        @Override public void onSystemStats(RtcSystemStats stats) { mStats.add(stats); }
    };

    /**
     * Scans the whole list and keeps the latest match, returning null if none arrived, so a
     * missing report surfaces as a NullPointerException on the field read.
     */
    private <T> T last(Class<T> type) {
        T found = null;
        for (Object stats : mStats) {
            if (type.isInstance(stats)) {
                found = type.cast(stats);
            }
        }
        return found;
    }

    @Test
    public void videoAndAudioReportsReachObserverAsTypedStats() throws Exception {
        // Registered before joining, so reports produced from the join on are collected.
        assertEquals(QResult.OK, engine.setMediaStatsObserver(mObserver));
        assertEquals(QResult.OK, join());
        assertEquals(QResult.OK, engine.setLocalVideoRender(new RtcView(app)));
        assertEquals(QResult.OK, engine.startVideo(Constants.VideoProfileType.Standard, true));

        RtcVideoSendStats video = last(RtcVideoSendStats.class);
        assertEquals(640, video.width);
        assertEquals(360, video.height);
        assertEquals(0, video.streamId);
        // One I420 frame of 640x360: 230400 luma bytes plus two 320x180 chroma planes, 345600
        // bytes in all.
        assertEquals(640 * 360 * 3 / 2, video.bytesSent);
        assertEquals(Constants.VideoCodecType.Unknown, video.codecType);
        // The bandwidth report's encode bitrate must equal the video send bitrate.
        assertEquals(video.bitrate, last(RtcVideoBweStats.class).encodeBitrate);
        assertTrue(last(RtcSystemStats.class).totalPhysMemory > 0);

        assertEquals(QResult.OK, engine.startAudio());
        RtcAudioSendStats audio = last(RtcAudioSendStats.class);
        // Once audio starts, its input reads as full level and active.
        assertEquals(100, audio.inputLevel);
        assertTrue(audio.inputActiveFlag);
        assertEquals(QResult.OK, engine.subscribeAudio(9));
        assertEquals(100, last(RtcAudioRecvStats.class).outputLevel);

        // a user subscribed over a second after the engine was created: one frame within the first second
        Thread.sleep(1000);
        assertEquals(QResult.OK, engine.setRemoteVideoRender(9, new RtcView(app)));
        assertEquals(QResult.OK, engine.subscribeVideo(9, Constants.VideoProfileType.Low));
        assertEquals(1, last(RtcVideoRecvStats.class).framerate);

        // a null observer stops delivery
        int count = mStats.size();
        // startAudio produced an RtcAudioSendStats report earlier; with the observer cleared the
        // list must stay at count.
        assertEquals(QResult.OK, engine.setMediaStatsObserver(null));
        assertEquals(QResult.OK, engine.startAudio());
        assertEquals(count, mStats.size());
    }
}
