/*
 * Settings holder the app fills before startVideo; only the profile and source mirroring can be
 * chosen here.
 */
package com.welvavia.rtc.api;

/**
 * Explicit camera video settings for RtcEngine.startVideo(boolean, RtcVideoConfig). Defaults:
 * HD720P, source not mirrored.
 */
public class RtcVideoConfig {
    public Constants.VideoProfileType profileType = Constants.VideoProfileType.HD720P;

    /** Mirrors the local camera video in its render. */
    public boolean sourceMirror;
}
