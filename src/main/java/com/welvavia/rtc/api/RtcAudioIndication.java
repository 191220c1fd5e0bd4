/*
 * Callback for per-user audio levels and echo delay changes.
 */
package com.welvavia.rtc.api;

import com.welvavia.rtc.api.model.RtcAudioLevel;

public interface RtcAudioIndication {
    void onUserAudioLevel(RtcAudioLevel info);

    void onEchoDelayChanged(int delayMs);
}
