/*
 * Built by native code, which passes all three values at once; the fields stay public and writable
 * afterwards.
 */
package com.welvavia.rtc.api.model;

import video.pano.rtc.base.annotation.CalledByNative;

/**
 * A user's audio level, reported to RtcAudioIndication.onUserAudioLevel.
 */
public class RtcAudioLevel {
    public long userId;

    public int level;

    /** Whether the user is speaking. */
    public boolean active;

    @CalledByNative
    public RtcAudioLevel(long userId, int level, boolean active) {
        this.userId = userId;
        this.level = level;
        this.active = active;
    }
}
