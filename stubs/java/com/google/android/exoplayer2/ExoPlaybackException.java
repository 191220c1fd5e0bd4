// Stand-in for ExoPlayer's ExoPlaybackException (ExoPlayer is not served here).
package com.google.android.exoplayer2;

/** A playback failure reported through Player.EventListener.onPlayerError. */
public class ExoPlaybackException extends Exception {
    public ExoPlaybackException(String message) {
        super(message);
    }
}
