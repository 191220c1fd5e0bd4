/*
 * Plays a media URL with android.media.MediaPlayer on a child SurfaceView and keeps playback in
 * step with a native peer. The view is also the MediaController's player, so the controller's
 * play, pause and seek go through start, pause and seekTo, which report to native code. Remote
 * state arrives through updatePlayerStatus. Until onPrepared sets mIsPrepared, the wanted play
 * flag and position are only stored, and they are applied once the asynchronous prepare finishes.
 * While playing, the position is reported every 3 s. stopPlay resets the player, so setMediaUrl
 * must run again before the next prepare.
 */
package video.pano.rtc.api;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;

import video.pano.rtc.impl.PLogger;

public class PanoMediaPlayerView extends PanoPlayerView implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnVideoSizeChangedListener, MediaController.MediaPlayerControl {
    private static final String TAG = "PanoMediaPlayerView";

    private static final Object handleLock = new Object();
    private final SurfaceView mSurfaceView;
    private final MediaController mediaController;
    private int mVideoWidth = 0, mVideoHeight = 0;
    /**
     * True only between onPrepared and the next reset; it gates showing the controller, starting
     * and seeking.
     */
    private boolean mIsPrepared = false;
    /**
     * Last position asked for by updatePlayerStatus, in milliseconds; onPrepared seeks there.
     */
    private int mSyncTS = 0;

    private static final int SHOW_CONTROLLER = 1;
    private static final int HIDE_CONTROLLER = 2;
    private static final int UPDATE_PROGRESS = 3;

    /**
     * Uses the looper of the constructing thread. UPDATE_PROGRESS reports once and schedules
     * itself again every 3000 ms while the player is playing, so the loop ends by itself after a
     * pause.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_CONTROLLER:
                    mediaController.show();
                    break;
                case HIDE_CONTROLLER:
                    mediaController.hide();
                    break;
                case UPDATE_PROGRESS:
                    if (mPlayer != null) {
                        updateTime();
                        if (mPlayer.isPlaying()) {
                            mHandler.sendEmptyMessageDelayed(UPDATE_PROGRESS, 3000);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private MediaPlayer mPlayer;
    private String mMediaUrl = "";
    private boolean mIsPlay = false;
    private float mPlayTS = 0;
    private static int kDefaultPlayReseekInterval = 3000;//3s

    public PanoMediaPlayerView(Context context) {
        this(context, null);
    }

    public PanoMediaPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // create video render
        mSurfaceView = new SurfaceView(context, attrs);
        mSurfaceView.getHolder().addCallback(this);
        FrameLayout.LayoutParams svParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        svParams.gravity = Gravity.CENTER;
        addView(mSurfaceView, svParams);

        // create MediaController
        mediaController = new MediaController(context);
        // Anchored to this view and driven through this class's MediaPlayerControl methods.
        mediaController.setAnchorView(this);
        mediaController.setMediaPlayer(this);

        initPlayer();
    }

    /**
     * Creates a player in the Idle state with this view as each of its listeners. It is called
     * from the constructor and after a detach.
     */
    private void initPlayer() {
        PLogger.i(TAG, "initPlayer");
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnSeekCompleteListener(this);
        mPlayer.setOnVideoSizeChangedListener(this);
    }

    @Override
    public void close() {
        PLogger.i(TAG, "close");
        // The handle is zeroed first, so syncPlayerStatus and seekTo stop reporting.
        mNativeHandle = 0;
        if (mPlayer != null) {
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public void stopPlay() {
        PLogger.i(TAG, "stopPlay");
        mHandler.removeMessages(UPDATE_PROGRESS);
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            mPlayer.reset();
            // Unprepared again: the controller, which reads duration and position, hides until
            // the next prepare.
            mIsPrepared = false;
            mediaController.hide();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A detach released the player.
        if (mPlayer == null) {
            initPlayer();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mNativeHandle = 0;
        stopPlay();
        if (mPlayer != null) {
            mPlayer.reset();
            // The replacement built in onAttachedToWindow has no data source, so setMediaUrl is
            // needed again.
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public void setMediaUrl(String url) {
        mMediaUrl = url;
        try {
            // setDataSource is valid only on an Idle player, as after construction or a reset. Any
            // exception is printed and the player stays unprepared.
            mPlayer.setDataSource(mMediaUrl);
            mPlayer.prepareAsync();
            mPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        } catch (Exception e) {
            e.printStackTrace();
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
            // Hands the surface to the player for video output.
            mPlayer.setDisplay(holder);
        }
        mSurfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches before prepare are ignored; returning false leaves the event unconsumed.
                if (mediaController != null && mIsPrepared) {
                    mediaController.show();
                }
                return false;
            }
        });
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        PLogger.i(TAG, "surfaceDestroyed");
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        PLogger.i(TAG, "onPrepared");
        mediaController.setEnabled(true);
        mIsPrepared = true;
        // Shown through the handler, after this callback returns.
        mHandler.sendEmptyMessage(SHOW_CONTROLLER);
        // SEEK_CLOSEST (API 26+) lands on the exact requested frame; older releases use the plain
        // seekTo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mPlayer.seekTo(mSyncTS, MediaPlayer.SEEK_CLOSEST);
        } else {
            mPlayer.seekTo(mSyncTS);
        }
        // Starts only if the last wanted state is play, which may have arrived before prepare
        // finished.
        if (mIsPlay) {
            mPlayer.start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        PLogger.i(TAG, "onCompletion");
        // A finished non-looping track is paused so that isPlaying reads false; the controller is
        // then shown for 5000 ms.
        if (!mPlayer.isLooping()) {
            mPlayer.pause();
        }
        if (mediaController != null) {
            mediaController.show(5000);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        PLogger.i(TAG, "onError " + what + "," + extra);
        onPlayerError(mNativeHandle, mShapeId, mMediaUrl, "err:" + what + "," + extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        PLogger.i(TAG, "onSeekComplete " + mp.getCurrentPosition() / 1000f);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        PLogger.i(TAG, "onVideoSizeChanged " + width + ", " + height);
        mVideoWidth = width;
        mVideoHeight = height;
        // The resize is deferred to the view's message queue.
        post(() -> updateSurfaceViewSize());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches on the frame itself also show the controller once prepared; returning false
        // leaves them unconsumed.
        if (mediaController != null && mIsPrepared) {
            mediaController.show();
        }
        return false;
    }

    private void updateTime() {
        syncPlayerStatus(mPlayer.getCurrentPosition());
    }

    /**
     * Called by the controller's play button. The direct syncPlayerStatus call reports the start
     * right away, and the handler message starts the 3 s report loop.
     */
    @Override
    public void start() {
        PLogger.i(TAG, "start");
        if (mPlayer != null) {
            mPlayer.start();
            mHandler.sendEmptyMessage(UPDATE_PROGRESS);//invoke updateTime() at once
            syncPlayerStatus(mPlayer.getCurrentPosition());
        }
    }

    /**
     * Called by the controller's pause button. It reports once, because mIsPlay still holds true
     * until syncPlayerStatus clears it.
     */
    @Override
    public void pause() {
        PLogger.i(TAG, "pause");
        if (mPlayer != null) {
            mPlayer.pause();
            syncPlayerStatus(mPlayer.getCurrentPosition());
        }
    }

    @Override
    public int getDuration() {
        return mPlayer != null ? mPlayer.getDuration() : 0;
    }

    @Override
    public int getCurrentPosition() {
        return mPlayer != null ? mPlayer.getCurrentPosition() : 0;
    }

    /**
     * Called when the user seeks in the controller; pos is in milliseconds.
     */
    @Override
    public void seekTo(int pos) {
        PLogger.i(TAG, "seekTo");
        if (mPlayer != null) {
            mPlayer.seekTo(pos);
            // Reported even while paused, when syncPlayerStatus sends nothing, so peers follow the
            // seek.
            if (mNativeHandle != 0) {
                onSyncPlayerStatus(mNativeHandle, mShapeId, mPlayer.isPlaying(), mPlayer.getCurrentPosition() / 1000.0f, mPlayer.isLooping());
            }
        }
    }

    @Override
    public boolean isPlaying() {
        return mPlayer != null ? mPlayer.isPlaying() : false;
    }

    /**
     * Buffer progress reads as 0, and pausing and seeking in both directions are always allowed,
     * which keeps the controller's buttons enabled.
     */
    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    /**
     * Applies a remote state: the play flag, the position in seconds and the repeat flag, with
     * looping set last.
     */
    @Override
    public void updatePlayerStatus(boolean isPlay, float playTS, boolean isRepeat) {
        PLogger.i(TAG, "updatePlayerStatus " + isPlay + ", ts:" + playTS + ", " + isRepeat);
        mIsPlay = isPlay;
        // Before prepare, starting is left to onPrepared.
        if (!mPlayer.isPlaying() && mIsPlay && mIsPrepared) {
            mPlayer.start();
        }
        if (mPlayer.isPlaying() && !mIsPlay) {
            mPlayer.pause();
        }

        // Seconds to milliseconds, truncated: 5.5 s gives 5500 ms.
        mSyncTS = (int) (playTS * 1000.0f) ;
        // Before prepare, seeking is skipped, and so is reading the position, which after
        // stopPlay's reset is an error. mSyncTS is kept and applied in onPrepared instead.
        if (mIsPrepared && needSeekToTS(mSyncTS, isPlay)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mPlayer.seekTo(mSyncTS, MediaPlayer.SEEK_CLOSEST);
            } else {
                mPlayer.seekTo(mSyncTS);
            }
        }
        // Repeat maps to MediaPlayer looping, which syncPlayerStatus and seekTo report back as the
        // repeat flag.
        mPlayer.setLooping(isRepeat);
    }

    @Override
    public void updateSize() {
        updateSurfaceViewSize();
    }

    /**
     * Example while playing, with playTS 20000 ms: positions from 17000 to 23000 need no seek, but
     * 16000 does. When paused, a seek always runs.
     */
    private boolean needSeekToTS(int playTS, boolean isPlay) {
        int curTS = mPlayer.getCurrentPosition();
        if (isPlay) {
            return curTS < playTS - kDefaultPlayReseekInterval || curTS > playTS + kDefaultPlayReseekInterval;
        } else {
            return true;
        }
    }

    /**
     * Stays silent while neither the player nor mIsPlay wants playback. Otherwise mIsPlay takes
     * the player's state and, with a nonzero handle, the position goes out in seconds, so 4500 ms
     * becomes 4.5.
     */
    private void syncPlayerStatus(int playTS) {
        PLogger.i(TAG, "syncPlayerStatus " + playTS + "," + mPlayer.isPlaying());
        if (!mPlayer.isPlaying() && !mIsPlay) {
            return;
        }
        mIsPlay = mPlayer.isPlaying();
        if (mNativeHandle != 0) {
            onSyncPlayerStatus(mNativeHandle, mShapeId, mPlayer.isPlaying(), playTS / 1000.0f, mPlayer.isLooping());
        }
    }

    /**
     * Letterboxes the video inside the view. For a 720x1280 portrait video in a 1080x1080 view,
     * 720*1080 < 1280*1080, so the width becomes 720*1080/1280 = 607 and the height stays 1080.
     */
    private void updateSurfaceViewSize() {
        if (mVideoWidth == 0 || mVideoHeight == 0) {
            return;
        }
        int viewWidth = getWidth();
        int viewHeight = getHeight();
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
     * Native entry for status reports: the play flag, the position in seconds and the repeat flag.
     */
    public static native void onSyncPlayerStatus(long nativeHandle, String shapeId, boolean isPlay, float playTS, boolean isRepeat);

    /**
     * Native entry for errors; from onError the message carries MediaPlayer's what and extra
     * codes.
     */
    public static native void onPlayerError(long nativeHandle, String shapeId, String mediaUrl, String message);
}
