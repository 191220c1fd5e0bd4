// Stand-in for ExoPlayer's PlayerControlView (ExoPlayer is not served here); it draws no controls.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

/** Control overlay for a Player: show() makes it visible and it hides again after the show timeout. */
public class PlayerControlView extends FrameLayout {
    private Player mPlayer;
    private int mShowTimeoutMs = 5000;
    private final Runnable mHide = () -> setVisibility(GONE);

    public PlayerControlView(Context context) {
        super(context);
    }

    public void setPlayer(Player player) {
        mPlayer = player;
    }

    public void setShowTimeoutMs(int showTimeoutMs) {
        mShowTimeoutMs = showTimeoutMs;
    }

    /** A timeout of 0 or less keeps it shown. */
    public void show() {
        setVisibility(VISIBLE);
        removeCallbacks(mHide);
        if (mShowTimeoutMs > 0) {
            postDelayed(mHide, mShowTimeoutMs);
        }
    }
}
