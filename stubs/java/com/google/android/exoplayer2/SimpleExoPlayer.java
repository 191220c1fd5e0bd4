// Stand-in for ExoPlayer's SimpleExoPlayer (ExoPlayer is not served here): it hands playback on to android.media.MediaPlayer.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceView;

import com.google.android.exoplayer2.video.VideoListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Player over one MediaPlayer. Events go out on the thread of MediaPlayer's callbacks (the
 * creating thread's looper) or on the caller's thread, and only when a value changes.
 */
public class SimpleExoPlayer implements Player {
    /** Reason given with onPlayWhenReadyChanged: a call of setPlayWhenReady. */
    private static final int PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST = 1;

    /** Builds a SimpleExoPlayer. */
    public static class Builder {
        /**
         * The context is ignored here, and every build gives a player over a new MediaPlayer.
         */
        public Builder(Context context) {
        }

        public SimpleExoPlayer build() {
            return new SimpleExoPlayer();
        }
    }

    private final MediaPlayer mMediaPlayer = new MediaPlayer();
    private final List<EventListener> mListeners = new ArrayList<>();
    private final List<VideoListener> mVideoListeners = new ArrayList<>();
    private boolean mPrepared = false;
    private boolean mPlayWhenReady = false;
    private int mRepeatMode = REPEAT_MODE_OFF;
    private int mVideoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT;
    /** Position to seek to once prepared; also what getCurrentPosition reports until then. */
    private long mPendingPositionMs = 0;

    private SimpleExoPlayer() {
        mMediaPlayer.setOnPreparedListener(mp -> {
            mPrepared = true;
            mMediaPlayer.setVideoScalingMode(mVideoScalingMode);
            if (mPendingPositionMs > 0) {
                mMediaPlayer.seekTo((int) mPendingPositionMs);
            }
            if (mPlayWhenReady) {
                mMediaPlayer.start();
            }
            for (EventListener listener : new ArrayList<>(mListeners)) {
                // Only STATE_READY and STATE_ENDED are reported here; ExoPlayer also reports
                // STATE_BUFFERING and STATE_IDLE as playback moves through them.
                listener.onPlaybackStateChanged(STATE_READY);
            }
            for (VideoListener listener : new ArrayList<>(mVideoListeners)) {
                // Rotation 0 and pixel ratio 1f are fixed here, where ExoPlayer passes the values
                // of the video stream.
                listener.onVideoSizeChanged(mp.getVideoWidth(), mp.getVideoHeight(), 0, 1f);
                if (mPlayWhenReady) {
                    listener.onRenderedFirstFrame();
                }
            }
        });
        mMediaPlayer.setOnCompletionListener(mp -> {
            for (EventListener listener : new ArrayList<>(mListeners)) {
                listener.onPlaybackStateChanged(STATE_ENDED);
            }
        });
        mMediaPlayer.setOnErrorListener((mp, what, extra) -> {
            mPrepared = false;
            reportError("MediaPlayer error " + what + ", " + extra);
            return true;
        });
    }

    private void reportError(String message) {
        ExoPlaybackException error = new ExoPlaybackException(message);
        for (EventListener listener : new ArrayList<>(mListeners)) {
            listener.onPlayerError(error);
        }
    }

    @Override
    public void addListener(EventListener listener) {
        mListeners.add(listener);
    }

    public void addVideoListener(VideoListener listener) {
        mVideoListeners.add(listener);
    }

    /** Applied when the media is prepared. */
    public void setVideoScalingMode(int videoScalingMode) {
        mVideoScalingMode = videoScalingMode;
    }

    public void setVideoSurfaceView(SurfaceView surfaceView) {
        mMediaPlayer.setDisplay(surfaceView.getHolder());
    }

    @Override
    public void setMediaItem(MediaItem mediaItem) {
        try {
            mMediaPlayer.setDataSource(mediaItem.mUri);
        } catch (IOException e) {
            reportError(e.getMessage());
        }
    }

    @Override
    public void prepare() {
        mMediaPlayer.prepareAsync();
    }

    @Override
    public boolean getPlayWhenReady() {
        return mPlayWhenReady;
    }

    /** Starts or pauses the prepared media, then reports onPlayWhenReadyChanged. */
    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (mPlayWhenReady == playWhenReady) {
            return;
        }
        mPlayWhenReady = playWhenReady;
        if (mPrepared) {
            if (playWhenReady) {
                mMediaPlayer.start();
            } else if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            }
        }
        for (EventListener listener : new ArrayList<>(mListeners)) {
            listener.onPlayWhenReadyChanged(playWhenReady, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST);
        }
    }

    @Override
    public long getCurrentPosition() {
        return mPrepared ? mMediaPlayer.getCurrentPosition() : mPendingPositionMs;
    }

    @Override
    public void seekTo(long positionMs) {
        if (mPrepared) {
            mMediaPlayer.seekTo((int) positionMs);
        } else {
            mPendingPositionMs = positionMs;
        }
    }

    /** REPEAT_MODE_ONE loops the media. */
    @Override
    public void setRepeatMode(int repeatMode) {
        if (mRepeatMode == repeatMode) {
            return;
        }
        mRepeatMode = repeatMode;
        // Only REPEAT_MODE_ONE loops here. ExoPlayer with a single media item also loops it under
        // its REPEAT_MODE_ALL, which this stub treats like REPEAT_MODE_OFF.
        mMediaPlayer.setLooping(repeatMode == REPEAT_MODE_ONE);
        for (EventListener listener : new ArrayList<>(mListeners)) {
            listener.onRepeatModeChanged(repeatMode);
        }
    }

    @Override
    public int getRepeatMode() {
        return mRepeatMode;
    }

    /** Stops the media; it must be prepared again to play. */
    @Override
    public void stop() {
        if (mPrepared) {
            mMediaPlayer.stop();
            mPrepared = false;
        }
    }

    /** Frees the MediaPlayer; no event goes out afterwards. */
    @Override
    public void release() {
        mListeners.clear();
        mVideoListeners.clear();
        mMediaPlayer.release();
    }
}
