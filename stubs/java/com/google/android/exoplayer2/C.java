// Stand-in for ExoPlayer's C constants (ExoPlayer is not served here).
package com.google.android.exoplayer2;

/** Player constants. */
public final class C {
    /** Same value as MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT. */
    public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT = 1;

    private C() {
    }
}
