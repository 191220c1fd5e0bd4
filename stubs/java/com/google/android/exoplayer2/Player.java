// Stand-in for ExoPlayer's Player interface (ExoPlayer is not served here).
package com.google.android.exoplayer2;

/** A media player with a play-when-ready flag, a playback state and a repeat mode. */
public interface Player {
    int STATE_READY = 3;
    int STATE_ENDED = 4;
    int REPEAT_MODE_OFF = 0;
    int REPEAT_MODE_ONE = 1;

    /** Player events; every method does nothing unless overridden. */
    interface EventListener {
        default void onTimelineChanged(Timeline timeline, int reason) {
        }

        default void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        }

        default void onPlaybackStateChanged(int state) {
        }

        default void onRepeatModeChanged(int repeatMode) {
        }

        default void onPlayerError(ExoPlaybackException error) {
        }

        default void onPositionDiscontinuity(int reason) {
        }
    }

    void addListener(EventListener listener);

    boolean getPlayWhenReady();

    void setPlayWhenReady(boolean playWhenReady);

    long getCurrentPosition();

    void seekTo(long positionMs);

    void setRepeatMode(int repeatMode);

    int getRepeatMode();

    void setMediaItem(MediaItem mediaItem);

    void prepare();

    void stop();

    void release();
}
