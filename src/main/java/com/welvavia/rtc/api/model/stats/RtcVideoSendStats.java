/*
 * Outgoing video figures per stream: byte and loss counters, bitrate, round-trip time,
 * plisReceived, picture size, frame rate and codec; there is no user id.
 */
package com.welvavia.rtc.api.model.stats;

import com.welvavia.rtc.api.Constants;

/**
 * Plain holder with no defaults. Also used for screen send stats, where streamId stays 0.
 */
public class RtcVideoSendStats {
    public int streamId;
    public long bytesSent;
    public long bitrate;
    public long packetsLost;
    public float lossRatio;
    public int rtt;
    public int plisReceived;
    public int width;
    public int height;
    public int framerate;
    public Constants.VideoCodecType codecType;
}
