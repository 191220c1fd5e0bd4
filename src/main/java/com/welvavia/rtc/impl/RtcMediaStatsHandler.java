/*
 * Turns statistics reports that native code delivers as JSON strings into typed stats objects for
 * the registered observer. onJsonStatsReport parses the string, and processJsonStats reads the
 * metrics field to pick one of eight report kinds, fills the matching object from short keys and
 * calls the matching observer method. A report is dropped while no observer is set, when metrics
 * matches no case, or when a key is missing or mistyped, in which case the error is logged and the
 * observer is not called. Integer codec codes become enums through the two mapping methods.
 */
package com.welvavia.rtc.impl;

import com.welvavia.rtc.api.Constants;
import com.welvavia.rtc.api.RtcMediaStatsObserver;
import com.welvavia.rtc.api.model.stats.RtcAudioRecvStats;
import com.welvavia.rtc.api.model.stats.RtcAudioSendStats;
import com.welvavia.rtc.api.model.stats.RtcSystemStats;
import com.welvavia.rtc.api.model.stats.RtcVideoBweStats;
import com.welvavia.rtc.api.model.stats.RtcVideoRecvStats;
import com.welvavia.rtc.api.model.stats.RtcVideoSendStats;

import video.pano.rtc.base.annotation.CalledByNative;
import video.pano.rtc.base.annotation.Keep;
import video.pano.rtc.impl.PLogger;

public class RtcMediaStatsHandler implements RtcJsonStatsObserver {
    private static final String TAG = "[pano]";
    /**
     * Null until setMediaStatsObserver is called; while it is null, each report is parsed but then
     * discarded.
     */
    private RtcMediaStatsObserver mStatsObserver;

    RtcMediaStatsHandler() {
    }

    void setMediaStatsObserver(RtcMediaStatsObserver observer) {
        mStatsObserver = observer;
    }

    public void stop() {
    }

    /**
     * Maps the report's codec code: 1 gives H264, 2 gives AV1X, and any other value, such as 0,
     * gives Unknown.
     */
    public Constants.VideoCodecType toVideoCodecType(int codec) {
        switch (codec) {
            case 1:
                return Constants.VideoCodecType.H264;
            case 2:
                return Constants.VideoCodecType.AV1X;
        }
        return Constants.VideoCodecType.Unknown;
    }

    /**
     * Codes 1 to 5 map in order to G711, G722, ILBC, ISAC and OPUS; anything else, such as 6 or
     * -1, gives Unknown.
     */
    public Constants.AudioCodecType toAudioCodecType(int codec) {
        switch (codec) {
            case 1:
                return Constants.AudioCodecType.G711;
            case 2:
                return Constants.AudioCodecType.G722;
            case 3:
                return Constants.AudioCodecType.ILBC;
            case 4:
                return Constants.AudioCodecType.ISAC;
            case 5:
                return Constants.AudioCodecType.OPUS;
        }
        return Constants.AudioCodecType.Unknown;
    }

    @Override
    @Keep
    @CalledByNative
    public void onJsonStatsReport(String jsonStats) {
        try {
            // Malformed JSON throws here and is only logged, so native code never sees a failure.
            processJsonStats(new org.json.JSONObject(jsonStats));
        } catch (org.json.JSONException e) {
            PLogger.e(TAG, "onJsonStatsReport, JSON error: " + e.getMessage());
        }
    }

    private void processJsonStats(org.json.JSONObject json) {
        // Checked after parsing but before any field is read, so no stats object is built when no
        // observer is set.
        if (mStatsObserver == null) {
            return;
        }

        try {
            // A report without a string metrics field throws JSONException, which the catch below
            // logs.
            String metrics = json.getString("metrics");

            // A metrics value with no case below falls through silently: nothing is logged or
            // delivered.
            switch (metrics) {
                case "vtx": {
                    RtcVideoSendStats stats = new RtcVideoSendStats();
                    // A missing key throws partway through a case, before the observer call, so
                    // the observer gets either a fully filled object or nothing.
                    stats.streamId = json.getInt("streamId");
                    stats.bytesSent = json.getLong("bytes");
                    stats.bitrate = json.getLong("br");
                    stats.packetsLost = json.getLong("losscnt");
                    // Loss arrives as a double and is narrowed to float.
                    stats.lossRatio = (float)json.getDouble("loss");
                    stats.rtt = json.getInt("rtt");
                    stats.plisReceived = json.getInt("pli");
                    stats.width = json.getInt("w");
                    stats.height = json.getInt("h");
                    stats.framerate = json.getInt("fps");
                    stats.codecType = toVideoCodecType(json.getInt("codec"));
                    mStatsObserver.onVideoSendStats(stats);
                    break;
                }
                case "vrx": {
                    RtcVideoRecvStats stats = new RtcVideoRecvStats();
                    // The user id arrives as a string and is parsed here; a non-numeric value
                    // throws NumberFormatException, which is not a JSONException and so is caught
                    // by neither handler.
                    stats.userId = Long.parseLong(json.getString("userId"));
                    stats.streamId = json.getInt("streamId");
                    stats.bytesReceived = json.getLong("bytes");
                    stats.bitrate = json.getLong("br");
                    stats.packetsLost = json.getLong("losscnt");
                    stats.lossRatio = (float)json.getDouble("loss");
                    stats.plisSent = json.getInt("pli");
                    stats.width = json.getInt("w");
                    stats.height = json.getInt("h");
                    stats.framerate = json.getInt("fps");
                    stats.codecType = toVideoCodecType(json.getInt("codec"));
                    mStatsObserver.onVideoRecvStats(stats);
                    break;
                }
                case "atx": {
                    RtcAudioSendStats stats = new RtcAudioSendStats();
                    stats.bytesSent = json.getLong("bytes");
                    stats.bitrate = json.getLong("br");
                    stats.packetsLost = json.getLong("losscnt");
                    stats.lossRatio = (float)json.getDouble("loss");
                    stats.rtt = json.getInt("rtt");
                    // The level int is cast to short, so values outside the short range wrap; for
                    // example, 40000 becomes -25536.
                    stats.inputLevel = (short)json.getInt("level");
                    stats.inputActiveFlag = json.getBoolean("active");
                    stats.codecType = toAudioCodecType(json.getInt("codec"));
                    mStatsObserver.onAudioSendStats(stats);
                    break;
                }
                case "arx": {
                    RtcAudioRecvStats stats = new RtcAudioRecvStats();
                    stats.userId = Long.parseLong(json.getString("userId"));
                    stats.bytesReceived = json.getLong("bytes");
                    stats.bitrate = json.getLong("br");
                    stats.packetsLost = json.getLong("losscnt");
                    stats.lossRatio = (float)json.getDouble("loss");
                    stats.outputLevel = (short)json.getInt("level");
                    // The stutter score is also narrowed to short and wraps the same way as the
                    // level.
                    stats.stutterScore = (short)json.getInt("stutter");
                    stats.codecType = toAudioCodecType(json.getInt("codec"));
                    stats.jitterBufferDelay = json.getInt("jbDelay");
                    stats.endToEndDelay = json.getInt("end2endDelay");
                    stats.rtt = json.getInt("rtt");
                    mStatsObserver.onAudioRecvStats(stats);
                    break;
                }
                // Screen sharing reuses the video send type with the same keys as vtx except
                // streamId, which is left unset, and goes to onScreenSendStats.
                case "stx": {
                    RtcVideoSendStats stats = new RtcVideoSendStats();
                    stats.bytesSent = json.getLong("bytes");
                    stats.bitrate = json.getLong("br");
                    stats.packetsLost = json.getLong("losscnt");
                    stats.lossRatio = (float)json.getDouble("loss");
                    stats.rtt = json.getInt("rtt");
                    stats.plisReceived = json.getInt("pli");
                    stats.width = json.getInt("w");
                    stats.height = json.getInt("h");
                    stats.framerate = json.getInt("fps");
                    stats.codecType = toVideoCodecType(json.getInt("codec"));
                    mStatsObserver.onScreenSendStats(stats);
                    break;
                }
                // Like vrx but without streamId, and delivered to onScreenRecvStats.
                case "srx": {
                    RtcVideoRecvStats stats = new RtcVideoRecvStats();
                    stats.userId = Long.parseLong(json.getString("userId"));
                    stats.bytesReceived = json.getLong("bytes");
                    stats.bitrate = json.getLong("br");
                    stats.packetsLost = json.getLong("losscnt");
                    stats.lossRatio = (float)json.getDouble("loss");
                    stats.plisSent = json.getInt("pli");
                    stats.width = json.getInt("w");
                    stats.height = json.getInt("h");
                    stats.framerate = json.getInt("fps");
                    stats.codecType = toVideoCodecType(json.getInt("codec"));
                    mStatsObserver.onScreenRecvStats(stats);
                    break;
                }
                // Bandwidth estimate report: the estimated bandwidth plus encode, transmit and
                // retransmit bitrates, all read as longs.
                case "vbwe": {
                    RtcVideoBweStats stats = new RtcVideoBweStats();
                    stats.bandwidth = json.getLong("bw");
                    stats.encodeBitrate = json.getLong("encbr");
                    stats.transmitBitrate = json.getLong("txbr");
                    stats.retransmitBitrate = json.getLong("rtxbr");
                    mStatsObserver.onVideoBweStats(stats);
                    break;
                }
                case "sys": {
                    RtcSystemStats stats = new RtcSystemStats();
                    // CPU and memory usage are read as ints, while total physical memory and
                    // working set size are read as longs.
                    stats.totalCpuUsage = json.getInt("cpu");
                    stats.memoryUsage = json.getInt("mem");
                    stats.totalPhysMemory = json.getLong("phys");
                    stats.workingSetSize = json.getLong("wset");
                    mStatsObserver.onSystemStats(stats);
                    break;
                }
            }
        } catch (org.json.JSONException e) {
            PLogger.e(TAG, "processJsonStats, JSON error: " + e.getMessage());
        }
    }
}
