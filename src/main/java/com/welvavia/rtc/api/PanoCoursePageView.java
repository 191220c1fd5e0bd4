/*
 * Hosts the layered views of one course page: a whiteboard that fills the frame, a cursor label
 * layer above it, and web pages, media players and PDF viewers that callers open, update and close
 * by a string object id. Most public methods post their work to the UI thread. The posted task
 * then finds its target by scanning the children for the first view of the right type whose id
 * matches. Insertion index sets the stacking order: web pages and PDFs go to index 0, beneath the
 * whiteboard, while media players are appended above everything, including the label layer.
 */
package com.welvavia.rtc.api;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;

import video.pano.rtc.api.PanoExoPlayerView;
import video.pano.rtc.api.PanoMediaPlayerView;
import video.pano.rtc.api.PanoPdfView;
import video.pano.rtc.api.PanoPlayerView;
import video.pano.rtc.api.PanoWebView;
import video.pano.rtc.impl.PLogger;

public class PanoCoursePageView extends FrameLayout {

    private final static String TAG = "PanoCoursePageView";

    /**
     * Whiteboard child, created once in the constructor and handed out by getAttachRtcWbView.
     */
    private final RtcWbView mRtcWbView;
    /**
     * Cursor layer; addCursor, removeCursor and updateCursor forward to it inside posted tasks.
     */
    private final PanoLabelView mLabelView;

    // default is opaque.
    private boolean mIsOpaque = true;
    /**
     * Read only when open creates a new web view, so changing it later does not affect pages
     * already open or pages reloaded in place.
     */
    private boolean mEnablePCUA = false;
    /**
     * Chooses PanoExoPlayerView over PanoMediaPlayerView when openMedia builds a player; players
     * already created keep their type.
     */
    private boolean mEnableExo = false;

    /**
     * Target 16:9 shape for PDF views; openPdf and onSizeChanged fit the largest box of this shape
     * inside the current frame.
     */
    private int mPdfWidthRatio = 16;
    private int mPdfHeightRatio = 9;


    public PanoCoursePageView(Context context) {
        // Passes null attributes on, and both child views then receive null too.
        this(context, null);
    }

    public PanoCoursePageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Added first, so later web and PDF views inserted at index 0 sit below it.
        mRtcWbView = new RtcWbView(context, attrs);
        // The whiteboard fills this view.
        addView(mRtcWbView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // create label.
        mLabelView = new PanoLabelView(context, attrs);
        // Index -1 appends, so the label is drawn above the whiteboard from the start.
        addView(mLabelView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));


    }

    public RtcWbView getAttachRtcWbView() {
        return mRtcWbView;
    }

    public void setOpaque(boolean opaque) {
        // Hides the whiteboard, sets the inverse flag (opaque true means setTransparent(false))
        // and shows it again, all in one posted task so the three steps run back to back on the UI
        // thread.
        post(() -> {
            PLogger.i(TAG, "setOpaque " + opaque + mIsOpaque);
            mRtcWbView.setVisibility(GONE);
            mRtcWbView.setTransparent(!opaque);
            mRtcWbView.setVisibility(VISIBLE);
        });
    }


    public void enablePCUAForExternalHtml(boolean e){
        mEnablePCUA =e;
    }

    public void enableExoPlayer(boolean e) {
        mEnableExo = e;
    }

    /**
     * If a web view with this id exists, it is reused and only navigated to path, so a second open
     * never duplicates an id; the desktop agent flag and native handle stay as first set.
     * Otherwise a new view is created, tagged with the id and stacked at index 0.
     */
    public void open(String objectId, long nativeHandle, String path) {
        post(() -> {
            PanoWebView wv = getWebViewById(objectId);
            if (wv != null) {
                PLogger.i(TAG, "open exists " + objectId);
                wv.loadUrl(path);
                return;
            }
            wv = new PanoWebView(getContext());
            // desktop user agent only for external pages
            if (mEnablePCUA && (path.startsWith("http") && path.indexOf("vendor-video.example") == -1 && path.indexOf("vendor-rtc.example") == -1)) {
                wv.enablePCUAForExternalHtml(true);
            }
            wv.setPageId(objectId);
            // Index 0 places the page beneath the whiteboard and label layers.
            addView(wv, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            wv.loadUrl(path);
            wv.setNativeHandle(nativeHandle);
            PLogger.i(TAG, "open " + path + ", " + objectId);
        });
    }

    /**
     * Only changes visibility; the view, its page and its place in the stack remain, and an
     * unknown id does nothing.
     */
    public void hide(String objectId) {
        post(() -> {
            PanoWebView wv = getWebViewById(objectId);
            if (wv != null) {
                wv.setVisibility(GONE);
                PLogger.i(TAG, "hide " + objectId + "," + wv);
            }
        });
    }

    public void show(String objectId) {
        post(() -> {
            PanoWebView wv = getWebViewById(objectId);
            if (wv != null) {
                wv.setVisibility(VISIBLE);
                PLogger.i(TAG, "show " + objectId + "," + wv);
            }
        });
    }

    /**
     * Calls the web view's own close before detaching it, so the id can later be opened fresh; an
     * empty or unknown id is ignored.
     */
    public void close(String objectId) {
        post(() -> {
            PanoWebView wv = getWebViewById(objectId);
            if (wv != null) {
                wv.close();
                PLogger.i(TAG, "close " + objectId + "," + wv);
                removeView(wv);
            }
        });
    }

    /**
     * Closes and removes every web page child but leaves the whiteboard, label, media and PDF
     * children in place.
     */
    public void close() {
        PLogger.i(TAG, "close");
        post(() -> {
            int childCount = PanoCoursePageView.this.getChildCount();
            // iterate backwards so removing a child does not skip the next one
            for (int i = childCount - 1; i >= 0; i--) {
                final View childView = PanoCoursePageView.this.getChildAt(i);
                if (childView instanceof PanoWebView) {
                    ((PanoWebView) childView).close();
                    PLogger.i(TAG, "closeall " + childView);
                    removeView(childView);
                }
            }
        });
    }


    /**
     * The web view's adjustSize computes the new size; width and height appear here only in the
     * log lines.
     */
    public void resize(String objectId, int width, int height) {
        PLogger.i(TAG, "resize " + objectId);
        post(() -> {
            PanoWebView wv = getWebViewById(objectId);
            if (wv != null) {
                PLogger.i(TAG, "resize " + width + "," + height + "," + wv);
                // check size.
                wv.adjustSize();
                PLogger.i(TAG, "resize after, " + wv);
            }
        });
    }


    /**
     * Runs the script with no result callback. The task is queued after any earlier posted open,
     * so it finds a view created by an open called just before it.
     */
    public void evaluateJavaScript(String objectId, String script) {
        PLogger.i(TAG, "evaluateJavaScript");
        post(() -> {
            PanoWebView wv = getWebViewById(objectId);
            if (wv != null) {
                PLogger.i(TAG, "evaluateJavaScript " + script + ", " + wv);
                wv.evaluateJavascript(script, null);
            }
        });
    }

    /**
     * Unlike most methods here, scaleAtPoint, move and snapShot are not posted: they look up and
     * call the web view directly on the caller's thread.
     */
    public void scaleAtPoint(String objectId, float scale, float px, float py) {
        PanoWebView wv = getWebViewById(objectId);
        if (wv != null) {
            wv.scaleAtPoint(scale, px, py);
        }
    }

    public void move(String objectId, float dx, float dy) {
        PanoWebView wv = getWebViewById(objectId);
        if (wv != null) {
            // Passes the deltas negated, so dx = 10 reaches the web view's move as -10.
            wv.move(-dx, -dy);
        }
    }

    public void snapShot(String objectId, String targetDir, boolean viewArea, int width, int height) {
        PanoWebView wv = getWebViewById(objectId);
        if (wv != null) {
            // Writes to targetDir + separator + "whiteboard_snapshot_" + id + ".jpg"; for dir
            // "/tmp" and id "p1" that is "/tmp/whiteboard_snapshot_p1.jpg", and each snapshot of
            // the same id uses the same name.
            wv.snapshot(targetDir + File.separator + "whiteboard_snapshot_" + objectId + ".jpg", viewArea,
                    width, height);
        }
    }

    /**
     * Reloads the page already in the matching web view instead of loading a new path.
     */
    public void refresh(String objectId) {
        PLogger.i(TAG, "refresh " + objectId);
        post(() -> {
            PanoWebView wv = getWebViewById(objectId);
            if (wv != null) {
                PLogger.i(TAG, "refresh reload " + wv);
                wv.reload();
            }
        });
    }

    /**
     * Logs even when no view matches; otherwise stores the content size, then calls adjustSize,
     * the same step resize relies on.
     */
    public void setContentSize(String objectId, int width, int height) {
        post(() -> {
            PanoWebView wv = getWebViewById(objectId);
            PLogger.i(TAG, "setContentSize " + width + "," + height + "," + wv);

            if (wv != null) {
                wv.setContentSize(width, height);
                wv.adjustSize();
                PLogger.i(TAG, "setContentSize after, " + wv);
            }
        });
    }

    /**
     * Always creates a new player without checking for an existing one with this id. Opening an id
     * twice therefore leaves two players, and lookups return the one appended first.
     */
    public void openMedia(String objectId, long nativeHandle, String mediaUrl) {
        post(() -> {
            PanoPlayerView mediaView = null;
            if (mEnableExo) {
                mediaView = new PanoExoPlayerView(getContext());
            } else {
                mediaView = new PanoMediaPlayerView(getContext());
            }
            mediaView.setShapeId(objectId);
            mediaView.setBackgroundColor(Color.BLACK);
            // Appended at -1, so the player sits above the whiteboard and the label layer.
            addView(mediaView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            mediaView.setMediaUrl(mediaUrl);
            mediaView.setNativeHandle(nativeHandle);
            PLogger.i(TAG, "openMedia " + objectId);
        });
    }

    /**
     * Calls the player's close before removing it; stopMedia, by contrast, only stops playback and
     * keeps the view attached.
     */
    public void closeMedia(String objectId) {
        PLogger.i(TAG, "closeMedia " + objectId);
        post(() -> {
            PanoPlayerView mediaView = getPlayerViewById(objectId);
            if (mediaView != null) {
                mediaView.close();
                removeView(mediaView);
                PLogger.i(TAG, "closeMedia " + objectId);
            }
        });
    }

    public void stopMedia(String objectId) {
        PLogger.i(TAG, "stopMedia " + objectId);
        post(() -> {
            PanoPlayerView mediaView = getPlayerViewById(objectId);
            if (mediaView != null) {
                mediaView.stopPlay();
                PLogger.i(TAG, "stopMedia " + objectId);
            }
        });
    }


    /**
     * Converts the region edges into top-left margins plus a size, truncating each to int. For
     * example, left 10.7, top 20, right 110.2 and bottom 80 give margins 10 and 20, width
     * (int)99.5 = 99 and height 60.
     */
    public void updateMediaRgn(String objectId, float left, float top, float right, float bottom) {
        post(() -> {
            PanoPlayerView mediaView = getPlayerViewById(objectId);
            if (mediaView != null) {
                // set left, top, right, bottom
                final ViewGroup.LayoutParams layoutParams = mediaView.getLayoutParams();
                if (layoutParams instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) layoutParams;
                    lp.leftMargin = (int) left;
                    lp.topMargin = (int) top;
                    lp.width = (int) (right - left);
                    lp.height = (int) (bottom - top);
                    mediaView.setLayoutParams(lp);
                }
                // Called even when the params are not FrameLayout params and no margins were
                // changed.
                mediaView.updateSize();
            }
        });
    }


    /**
     * Passes the play flag, current time and autoplay flag to the player unchanged.
     */
    public void updateMediaStatus(String objectId, boolean play, float curTime, boolean autoPlay) {

        post(() -> {
            PanoPlayerView mediaView = getPlayerViewById(objectId);
            if (mediaView != null) {
                mediaView.updatePlayerStatus(play, curTime, autoPlay);
            }
        });
    }

    /**
     * Cursor calls only forward to the label layer on the UI thread, keyed by label id.
     */
    public void addCursor(String labelId, String name) {
        post(() -> mLabelView.addCursor(labelId, name));
    }

    public void removeCursor(String labelId) {
        post(() -> mLabelView.removeCursor(labelId));
    }

    public void updateCursor(String labelId, float x, float y, int color, int type) {
        post(() -> mLabelView.updateCursor(labelId, x, y, color, type));
    }


    /**
     * Sizes the new PDF view from this frame's width and height at the moment the task runs.
     * Before the first layout both are 0, so the view starts at 0x0 until onSizeChanged resizes
     * it.
     */
    public void openPdf(String objectId, long nativeHandle, String url) {
        post(() -> {
            PanoPdfView pv = new PanoPdfView(getContext());
            int w = getWidth();
            int h = getHeight();
            // re-calculate the w,h.
            int nw = w;
            int nh = h;
            // Compares w/h with 16/9 by cross-multiplying. A frame wider than 16:9 keeps full
            // height; any other frame keeps full width. For 2400x1080, 21600 > 17280, giving
            // 1920x1080. For 1920x1200, 17280 < 19200, giving 1920x1080. Integer division
            // truncates.
            if (w * mPdfHeightRatio > h * mPdfWidthRatio) {
                nw = (h * mPdfWidthRatio / mPdfHeightRatio);
                nh = h;
            } else {
                nw = w;
                nh = (w * mPdfHeightRatio / mPdfWidthRatio);
            }
            FrameLayout.LayoutParams lp = new LayoutParams(nw, nh);
            // Centered, so the unused space splits evenly on both sides.
            lp.gravity = Gravity.CENTER;
            // Index 0 puts the PDF beneath the whiteboard like web pages. Opening the same id
            // twice adds a second view, and lookups find the newest one because it sits at index
            // 0.
            addView(pv, 0, lp);
            pv.setPdfUrl(url);
            pv.setShapeId(objectId);
            pv.setNativeHandle(nativeHandle);
            PLogger.i(TAG, "openPdf " + objectId);
        });
    }

    public void hidePdf(String objectId) {
        post(() -> {
            PanoPdfView pv = getPdfViewById(objectId);
            if (pv != null) {
                pv.setVisibility(GONE);
                PLogger.i(TAG, "hidePdf " + objectId);
            }
        });
    }

    /**
     * Moves the view back to the bottom of the stack with new match-parent params, so it fills the
     * frame instead of keeping openPdf's centered fitted size.
     */
    public void showPdf(String objectId) {
        post(() -> {
            PanoPdfView pv = getPdfViewById(objectId);
            if (pv != null) {
                removeView(pv);
                addView(pv, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                pv.setVisibility(VISIBLE);
                PLogger.i(TAG, "showPdf " + objectId);
            }
        });
    }

    public void closePdf(String objectId) {
        post(() -> {
            PanoPdfView pv = getPdfViewById(objectId);
            if (pv != null) {
                // Calls the PDF view's close before detaching it; hidePdf only hides it.
                pv.close();
                removeView(pv);
                PLogger.i(TAG, "closePdf " + objectId);
            }
        });
    }

    public void scrollPdfTo(String objectId, int page, float off) {
        post(() -> {
            PanoPdfView pv = getPdfViewById(objectId);
            if (pv != null) {
                pv.scrollTo(page, off);
            }
        });
    }

    /**
     * Uses the same file naming as snapShot, so a PDF and a web page with the same id produce the
     * same file name in the same directory.
     */
    public void snapshotPdf(String objectId, String dstPath) {
        post(() -> {
            PanoPdfView pv = getPdfViewById(objectId);
            if (pv != null) {
                pv.snapshot(dstPath + File.separator + "whiteboard_snapshot_" + objectId + ".jpg");
                PLogger.i(TAG, "snapshot " + objectId);
            }
        });
    }

    /**
     * Repeats openPdf's fit for the new size and applies it to every PDF child. The work is
     * posted, so the params change happens in a later UI task rather than inside this callback.
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        post(() -> {
            // re-calculate the w,h.
            int nw = w;
            int nh = h;
            if (w * mPdfHeightRatio > h * mPdfWidthRatio) {
                nw = (h * mPdfWidthRatio / mPdfHeightRatio);
                nh = h;
            } else {
                nw = w;
                nh = (w * mPdfHeightRatio / mPdfWidthRatio);
            }
            int childCount = PanoCoursePageView.this.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View childView = PanoCoursePageView.this.getChildAt(i);
                if (childView instanceof PanoPdfView) {
                    final ViewGroup.LayoutParams layoutParams = childView.getLayoutParams();
                    // Only width and height change; gravity and margins already in the params are
                    // kept.
                    if (layoutParams instanceof LayoutParams) {
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) layoutParams;
                        lp.width = nw;
                        lp.height = nh;
                        childView.setLayoutParams(lp);
                    }
                }
            }
        });
    }

    /**
     * Returns the lowest-index web view whose page id equals objectId. A null or empty id returns
     * null without scanning.
     */
    private PanoWebView getWebViewById(String objectId) {
        if (TextUtils.isEmpty(objectId)) return null;
        int childCount = PanoCoursePageView.this.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View childView = PanoCoursePageView.this.getChildAt(i);
            if (childView instanceof PanoWebView) {
                final PanoWebView pcv = (PanoWebView) childView;
                if (objectId.equals(pcv.getPageId())) {

                    return pcv;
                }
            }
        }
        return null;
    }

    /**
     * Same scan, matched by shape id; exo and media players both match because each is assigned to
     * a PanoPlayerView in openMedia.
     */
    private PanoPlayerView getPlayerViewById(String objectId) {
        if (TextUtils.isEmpty(objectId)) return null;
        int childCount = PanoCoursePageView.this.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View childView = PanoCoursePageView.this.getChildAt(i);
            if (childView instanceof PanoPlayerView) {
                final PanoPlayerView pcv = (PanoPlayerView) childView;
                if (objectId.equals(pcv.getShapeId())) {
                    return pcv;
                }
            }
        }
        return null;
    }

    /**
     * Matches PDF children by shape id; because openPdf inserts at index 0, the newest view for a
     * repeated id is found first.
     */
    private PanoPdfView getPdfViewById(String objectId) {
        if (TextUtils.isEmpty(objectId)) return null;
        int childCount = PanoCoursePageView.this.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View childView = PanoCoursePageView.this.getChildAt(i);
            if (childView instanceof PanoPdfView) {
                final PanoPdfView pcv = (PanoPdfView) childView;
                if (objectId.equals(pcv.getShapeId())) {
                    return pcv;
                }
            }
        }
        return null;
    }
}
