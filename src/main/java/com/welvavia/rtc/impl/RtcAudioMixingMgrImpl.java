/*
 * Keeps only the app's callback: setCallback always returns OK without any native call, and
 * onAudioMixingStateChanged, called from within the package, passes each event on or drops it
 * while no callback is set.
 */
package com.welvavia.rtc.impl;

import com.welvavia.rtc.api.Constants;
import com.welvavia.rtc.api.RtcAudioMixingMgr;

/**
 * Hands the engine's audio mixing events to the callback the app sets.
 */
public class RtcAudioMixingMgrImpl implements RtcAudioMixingMgr {
    private Callback mCallback;

    RtcAudioMixingMgrImpl(long nativeHandle) {
    }

    @Override
    public Constants.QResult setCallback(Callback callback) {
        mCallback = callback;
        return Constants.QResult.OK;
    }

    void onAudioMixingStateChanged(long taskId, Constants.AudioMixingState state) {
        Callback callback = mCallback;
        if (callback != null) {
            callback.onAudioMixingStateChanged(taskId, state);
        }
    }
}
