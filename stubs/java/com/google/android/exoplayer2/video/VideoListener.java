// Stand-in for ExoPlayer's VideoListener (ExoPlayer is not served here).
package com.google.android.exoplayer2.video;

/** Video events; every method does nothing unless overridden. */
public interface VideoListener {
    default void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    }

    default void onRenderedFirstFrame() {
    }
}
