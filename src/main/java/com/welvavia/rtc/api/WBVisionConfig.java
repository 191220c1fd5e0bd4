/*
 * Plain holder with a size pair and a limited flag, all zero or false by default.
 */
package com.welvavia.rtc.api;

/**
 * Cursor synchronization settings for RtcWhiteboard.initVision.
 */
public class WBVisionConfig {
    public int width;

    public int height;

    public boolean limited;
}
