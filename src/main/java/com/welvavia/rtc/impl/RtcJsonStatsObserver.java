/*
 * A one-method callback; the implementer must parse the jsonStats string itself, since no typed
 * form is given.
 */
package com.welvavia.rtc.impl;

/**
 * Receives the media statistics that native code reports as one JSON string.
 */
public interface RtcJsonStatsObserver {
    void onJsonStatsReport(String jsonStats);
}
