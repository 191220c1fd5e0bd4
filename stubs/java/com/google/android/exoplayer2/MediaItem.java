// Stand-in for ExoPlayer's MediaItem (ExoPlayer is not served here).
package com.google.android.exoplayer2;

/** The media to play, given by its URI. */
public final class MediaItem {
    final String mUri;

    private MediaItem(String uri) {
        mUri = uri;
    }

    /**
     * This stub keeps the raw string, while ExoPlayer's fromUri parses it into a Uri.
     */
    public static MediaItem fromUri(String uri) {
        return new MediaItem(uri);
    }
}
