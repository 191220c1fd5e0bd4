/*
 * Settings object with no fields; an instance is still passed alongside the filter.
 */
package com.welvavia.rtc.api;

/**
 * Passed with an RtcVideoTextureFilter to RtcEngine.setMediaProcessor; it holds no settings.
 */
public class RtcVideoTextureFilterConfig {
    public RtcVideoTextureFilterConfig() {
        super();
    }
}
