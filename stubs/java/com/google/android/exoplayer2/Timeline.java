// Stand-in for ExoPlayer's Timeline (ExoPlayer is not served here); a parameter type only.
package com.google.android.exoplayer2;

/** The structure of the media being played. */
public abstract class Timeline {
}
