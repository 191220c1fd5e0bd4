/*
 * Outgoing audio figures for one report: byte and packet counters, bitrate, loss, round-trip time
 * and microphone input level.
 */
package com.welvavia.rtc.api.model.stats;

import com.welvavia.rtc.api.Constants;

/**
 * Plain holder with no defaults: numbers start at 0 and codecType starts null.
 */
public class RtcAudioSendStats {
    public long bytesSent;
    public long bitrate;
    public long packetsLost;
    public float lossRatio;
    public int rtt;
    public short inputLevel;
    public boolean inputActiveFlag;
    public Constants.AudioCodecType codecType;
}
