/*
 * Exposes only the callback registration for audio mixing state reports, each tagged with its task
 * id.
 */
package com.welvavia.rtc.api;

/**
 * Audio mixing, obtained from RtcEngine.getAudioMixingMgr.
 */
public interface RtcAudioMixingMgr {
    /**
     * Audio mixing events.
     */
    interface Callback {
        void onAudioMixingStateChanged(long taskId, Constants.AudioMixingState state);
    }

    /** Sets the receiver of mixing task state changes; null removes it. */
    Constants.QResult setCallback(Callback callback);
}
