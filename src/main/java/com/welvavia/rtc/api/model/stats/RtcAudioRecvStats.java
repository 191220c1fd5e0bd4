/*
 * Plain holder of receive-side audio statistics for one user; fields are never initialized here,
 * so numbers start at zero and codecType at null.
 */
package com.welvavia.rtc.api.model.stats;

import com.welvavia.rtc.api.Constants;

public class RtcAudioRecvStats {
    public long userId;
    public Constants.AudioCodecType codecType;
    public long bytesReceived;
    public long bitrate;
    public long packetsLost;
    public float lossRatio;
    public int jitterBufferDelay;
    public int endToEndDelay;
    public short outputLevel;
    public int rtt;
    public short stutterScore;
}
