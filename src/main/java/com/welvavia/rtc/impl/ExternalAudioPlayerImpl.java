/*
 * Keeps the enable flag in Java only: setEnableStatus always returns OK and passes nothing to
 * native code.
 */
package com.welvavia.rtc.impl;

import com.welvavia.rtc.api.Constants;
import com.welvavia.rtc.api.RtcExternalAudioPlayer;

/**
 * External audio player. Only its enable status is kept; the engine reads it when it joins.
 */
public class ExternalAudioPlayerImpl implements RtcExternalAudioPlayer {
    private boolean mEnabled;

    /**
     * The native handle is accepted but not stored.
     */
    ExternalAudioPlayerImpl(long nativeHandle) {
    }

    @Override
    public Constants.QResult setEnableStatus(boolean enable) {
        mEnabled = enable;
        return Constants.QResult.OK;
    }

    @Override
    public boolean getEnableStatus() {
        return mEnabled;
    }
}
