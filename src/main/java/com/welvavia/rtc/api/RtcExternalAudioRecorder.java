package com.welvavia.rtc.api;

/**
 * External audio recorder, obtained from RtcEngine.getExternalAudioRecorder.
 */
public interface RtcExternalAudioRecorder {
}
