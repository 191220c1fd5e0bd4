/*
 * Plays a media URL in a SimpleExoPlayer shown on a child SurfaceView, and keeps playback in step
 * with a native peer that both drives it and hears about it. Remote state arrives through
 * updatePlayerStatus as a play flag, a position in seconds and a repeat flag. mIsPlay holds the
 * wanted play state and is applied again each time the player reaches READY. Local changes (start,
 * pause, end, and a report every 3 s while playing) go out through the native onSyncPlayerStatus,
 * but only while mNativeHandle is nonzero. setMediaUrl must follow construction or a reattach,
 * because each newly built player starts with no media.
 */
package video.pano.rtc.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.video.VideoListener;

import video.pano.rtc.impl.PLogger;

public class PanoExoPlayerView extends PanoPlayerView implements SurfaceHolder.Callback, VideoListener, Player.EventListener {
    private static final String TAG = "PanoExoPlayerView";

    private final SurfaceView mSurfaceView;
    private final PlayerControlView mController;
    private int mVideoWidth = 0, mVideoHeight = 0;
    /**
     * Last position asked for by updatePlayerStatus, in milliseconds.
     */
    private int mSyncTS = 0;

    private static final int SHOW_CONTROLLER = 1;
    private static final int HIDE_CONTROLLER = 2;
    private static final int UPDATE_PROGRESS = 3;

    /**
     * Bound to the looper of the thread that builds the view, so the report loop runs there. Each
     * UPDATE_PROGRESS run reports once and schedules the next run in 3000 ms while playWhenReady
     * holds. The loop therefore ends by itself after a pause or stop.
     */
    private Handler mHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_PROGRESS:
                    if (mPlayer != null) {
                        updateTime();
                        if (mPlayer.getPlayWhenReady()) {
                            mHandler.sendEmptyMessageDelayed(UPDATE_PROGRESS, 3000);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private SimpleExoPlayer mPlayer;
    private String mMediaUrl = "";
    /**
     * Play state wanted by the peer, or last seen on the player; syncPlayerStatus and
     * onPlaybackStateChanged both read and overwrite it.
     */
    private boolean mIsPlay = false;
    /**
     * Drift in milliseconds tolerated during playback before updatePlayerStatus seeks.
     */
    private static final int kDefaultPlayReseekInterval = 3000;//3s

    public PanoExoPlayerView(Context context) {
        this(context, null);
    }

    public PanoExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // create video render
        mSurfaceView = new SurfaceView(context, attrs);
        // The surface callbacks bind the player to this view once the surface exists.
        mSurfaceView.getHolder().addCallback(this);
        FrameLayout.LayoutParams svParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        svParams.gravity = Gravity.CENTER;
        addView(mSurfaceView, svParams);

        // create PlayerControlView
        mController = new PlayerControlView(context);
        FrameLayout.LayoutParams ctParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        addView(mController, ctParams);

        initPlayer(context);
    }

    /**
     * Builds a fresh player and wires it to the control view and to this view's player and video
     * listeners. It is called from the constructor, and again after a detach has released the old
     * player.
     */
    private void initPlayer(Context context) {
        PLogger.i(TAG, "initPlayer " + this);
        mPlayer = new SimpleExoPlayer.Builder(context).build();
        mPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        mController.setPlayer(mPlayer);
        mPlayer.addListener(this);
        mPlayer.addVideoListener(this);
    }

    @Override
    public void close() {
        PLogger.i(TAG, "close");
        // Zeroing the handle first stops later status reports to native code, since
        // syncPlayerStatus checks it.
        mNativeHandle = 0;
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public void stopPlay() {
        PLogger.i(TAG, "stopPlay");
        mHandler.removeMessages(UPDATE_PROGRESS);
        if (mPlayer != null) {
            // Only a player set to play is stopped; a paused player is left as it is.
            if (mPlayer.getPlayWhenReady()) {
                mPlayer.stop();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        PLogger.i(TAG, "surfaceChanged " + w + "," + h);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        PLogger.i(TAG, "surfaceCreated");
        if (mPlayer != null) {
            // Sends the player's video output to this surface view.
            mPlayer.setVideoSurfaceView(mSurfaceView);
        }
        mSurfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                PLogger.i(TAG, "onTouch");
                if (mController != null) {
                    mController.show();
                }
                // Returning false leaves the touch unconsumed.
                return false;
            }
        });
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        PLogger.i(TAG, "surfaceDestroyed");
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A detach released the player.
        if (mPlayer == null) {
            initPlayer(getContext());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mNativeHandle = 0;
        stopPlay();
        // Released here and rebuilt by onAttachedToWindow; the new player has no media until
        // setMediaUrl runs again.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        PLogger.i(TAG, "onTimelineChanged " + reason);
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        PLogger.i(TAG, "onPlayWhenReadyChanged " + playWhenReady + "," + reason);
        if (playWhenReady) {
            // Starts the periodic report loop in place of any still pending from before a pause.
            // It is not started on pause, and the loop ends on its own.
            mHandler.removeMessages(UPDATE_PROGRESS);
            mHandler.sendEmptyMessage(UPDATE_PROGRESS);//invoke updateTime() at once
        }
        // Reports both start and pause; the report is skipped when neither the player nor mIsPlay
        // wants playback.
        syncPlayerStatus(mPlayer.getCurrentPosition());
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        PLogger.i(TAG, "onPlaybackStateChanged " + state);
        if (Player.STATE_READY == state) {
            boolean playWhenReady = mPlayer.getPlayWhenReady();
            // Brings playWhenReady back in line with mIsPlay each time the player becomes ready.
            if (playWhenReady != mIsPlay) {
                PLogger.i(TAG, "onPlayerStateChanged set Play");
                mPlayer.setPlayWhenReady(mIsPlay);
            }
        }
        if (Player.STATE_ENDED == state) {
            // The end clears the wanted state, so a later READY does not restart playback.
            mIsPlay = false;
            mPlayer.setPlayWhenReady(false);
            syncPlayerStatus(mPlayer.getCurrentPosition());
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        PLogger.i(TAG, "onRepeatModeChanged " + repeatMode);
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        PLogger.i(TAG, "onPlayerError ");
        e.printStackTrace();
        // Passes the player's message to native code, together with the URL being played.
        onPlayerError(mNativeHandle, mShapeId, mMediaUrl, e.getMessage());
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        PLogger.i(TAG, "onPositionDiscontinuity " + reason);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        PLogger.i(TAG, "onVideoSizeChanged " + width + "," + height);
        mVideoWidth = width;
        mVideoHeight = height;
        // Runs later on the view's message queue, after this callback returns; the control view's
        // hide timeout is set there too, to 5000 ms.
        post(() -> {
            mController.setShowTimeoutMs(5000);
            updateSurfaceViewSize();
        });
    }

    @Override
    public void onRenderedFirstFrame() {
        PLogger.i(TAG, "onRenderedFirstFrame");
    }

    @Override
    public void setMediaUrl(String url) {
        mMediaUrl = url;
        MediaItem mediaItem = MediaItem.fromUri(mMediaUrl);
        // Prepares at once; playback waits until updatePlayerStatus sets playWhenReady.
        mPlayer.setMediaItem(mediaItem);
        mPlayer.prepare();
    }

    private void updateTime() {
        syncPlayerStatus(mPlayer.getCurrentPosition());
    }

    /**
     * Applies a remote state in this order: play or pause to match isPlay, then a seek if needed,
     * then the repeat mode. playTS is in seconds.
     */
    @Override
    public void updatePlayerStatus(boolean isPlay, float playTS, boolean isRepeat) {
        PLogger.i(TAG, "updatePlayerStatus " + isPlay + ", ts:" + playTS + ", " + isRepeat);
        mIsPlay = isPlay;
        if (!mPlayer.getPlayWhenReady() && mIsPlay) {
            mPlayer.setPlayWhenReady(true);
            PLogger.i(TAG, "updatePlayerStatus start play");
        }
        if (mPlayer.getPlayWhenReady() && !mIsPlay) {
            mPlayer.setPlayWhenReady(false);
            PLogger.i(TAG, "updatePlayerStatus stop play");
        }

        // Seconds to milliseconds, truncated: 12.3456 s gives 12345 ms.
        mSyncTS = (int) (playTS * 1000.0f);
        // While playing, small drift is tolerated; while paused, the position is always forced.
        if (needSeekToTS(mSyncTS, isPlay)) {
            mPlayer.seekTo(mSyncTS);
        }
        mPlayer.setRepeatMode(isRepeat ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
    }

    @Override
    public void updateSize() {
        updateSurfaceViewSize();
    }

    /**
     * Example while playing, with playTS 10000 ms: positions from 7000 to 13000 return false,
     * while 13500 or 6500 return true. A paused request always seeks.
     */
    private boolean needSeekToTS(int playTS, boolean isPlay) {
        long curTS = mPlayer.getCurrentPosition();
        if (isPlay) {
            return curTS < playTS - kDefaultPlayReseekInterval || curTS > playTS + kDefaultPlayReseekInterval;
        } else {
            return true;
        }
    }

    /**
     * Skips when neither the player nor mIsPlay wants to play, so a pause is reported only once:
     * mIsPlay is still true at that report and then takes the player's false. playTS goes out in
     * seconds.
     */
    private void syncPlayerStatus(long playTS) {
        if (!mPlayer.getPlayWhenReady() && !mIsPlay) {
            return;
        }
        mIsPlay = mPlayer.getPlayWhenReady();
        if (mNativeHandle != 0) {
            onSyncPlayerStatus(mNativeHandle, mShapeId, mIsPlay, playTS / 1000.0f, mPlayer.getRepeatMode() == Player.REPEAT_MODE_ONE);
        }
    }

    /**
     * Fits the video inside the view and keeps its aspect ratio. For a 1920x1080 video in a
     * 1000x1000 view, 1920*1000 > 1080*1000, so the height becomes 1080*1000/1920 = 562 and the
     * width stays 1000. The CENTER gravity set in the constructor centers the result.
     */
    private void updateSurfaceViewSize() {
        if (mVideoWidth == 0 || mVideoHeight == 0) {
            return;
        }
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        // Compares the two aspect ratios by cross-multiplying rather than dividing.
        if (mVideoWidth * viewHeight > mVideoHeight * viewWidth) {
            viewHeight = mVideoHeight * viewWidth / mVideoWidth;
        } else {
            viewWidth = mVideoWidth * viewHeight / mVideoHeight;
        }
        ViewGroup.LayoutParams params = mSurfaceView.getLayoutParams();
        if (params instanceof FrameLayout.LayoutParams) {
            params.width = viewWidth;
            params.height = viewHeight;
        }
        mSurfaceView.setLayoutParams(params);
    }

    /**
     * Reports the play state, the position in seconds and the repeat flag to the native peer named
     * by the handle.
     */
    public static native void onSyncPlayerStatus(long nativeHandle, String shapeId, boolean isPlay, float playTS, boolean isRepeat);

    public static native void onPlayerError(long nativeHandle, String shapeId, String mediaUrl, String message);
}
