/*
 * Holds no state; the constructor ignores the native handle it is given.
 */
package com.welvavia.rtc.impl;

import com.welvavia.rtc.api.RtcExternalAudioRecorder;

/**
 * External audio recorder.
 */
public class ExternalAudioRecorderImpl implements RtcExternalAudioRecorder {
    ExternalAudioRecorderImpl(long nativeHandle) {
    }
}
