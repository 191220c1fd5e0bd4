/*
 * Four bitrates per report: estimated bandwidth alongside the encode, transmit and retransmit
 * rates.
 */
package com.welvavia.rtc.api.model.stats;

/**
 * Video bandwidth estimation. Plain holder with no defaults.
 */
public class RtcVideoBweStats {
    public long bandwidth;
    public long encodeBitrate;
    public long transmitBitrate;
    public long retransmitBitrate;
}
