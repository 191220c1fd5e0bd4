/*
 * Plain holder; every field keeps its Java default until the app sets it.
 */
package com.welvavia.rtc.api;

/**
 * A stamp image for RtcWhiteboard.addStamp. After it is added, setStamp(stampId) selects it.
 */
public class WBStamp {
    public String stampId;

    /** Location of the stamp image. */
    public String path;

    public boolean resizable;
}
