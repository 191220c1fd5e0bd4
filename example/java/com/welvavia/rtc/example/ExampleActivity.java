/*
 * Drives the engine API end to end from one activity: onCreate builds two stacked views, creates
 * the engine from a config that carries the callback, then renders local video, joins, starts
 * media and opens the whiteboard on the course page. drawLineAndAddPage is public so a caller can
 * run it once the whiteboard surface exists; it feeds touch events into the whiteboard view and
 * adds a page. onDestroy tears down in reverse order, guarded by mEngine, which stays null when
 * create threw.
 */
package com.welvavia.rtc.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.welvavia.rtc.api.Constants;
import com.welvavia.rtc.api.PanoCoursePageView;
import com.welvavia.rtc.api.RtcChannelConfig;
import com.welvavia.rtc.api.RtcEngine;
import com.welvavia.rtc.api.RtcEngineCallback;
import com.welvavia.rtc.api.RtcEngineConfig;
import com.welvavia.rtc.api.RtcView;
import com.welvavia.rtc.api.RtcWbView;
import com.welvavia.rtc.api.RtcWhiteboard;

/**
 * The host app's part, and no more: create the engine, show the local video and a course page,
 * join a channel, start audio and video, open the whiteboard, draw a line, add a page, then
 * leave and destroy in onDestroy. Every result and callback is logged.
 */
public class ExampleActivity extends Activity {
    /**
     * Package-private so ExampleRun can read the log entries written under this tag.
     */
    static final String TAG = "ExampleActivity";

    private RtcEngine mEngine;
    private RtcView mRtcView;
    private PanoCoursePageView mCoursePageView;
    private RtcWhiteboard mWhiteboard;

    /**
     * Handed to the engine inside the config before create; each handler only logs, so the log
     * shows each async result next to the synchronous return of the same call.
     */
    private final RtcEngineCallback mEngineCallback = new RtcEngineCallback() {
        @Override
        public void onChannelJoinConfirm(Constants.QResult result) {
            log("callback onChannelJoinConfirm " + result);
        }

        @Override
        public void onChannelLeaveIndication(Constants.QResult result) {
            log("callback onChannelLeaveIndication " + result);
        }

        @Override
        public void onAudioStartResult(Constants.QResult result) {
            log("callback onAudioStartResult " + result);
        }

        @Override
        public void onVideoStartResult(Constants.QResult result) {
            log("callback onVideoStartResult " + result);
        }
    };

    private final RtcWhiteboard.Callback mWhiteboardCallback = new RtcWhiteboard.Callback() {
        @Override
        public void onPageNumberChanged(int currentPageNumber, int totalPageNumber) {
            log("whiteboard onPageNumberChanged current=" + currentPageNumber + " total=" + totalPageNumber);
        }

        @Override
        public void onContentUpdated() {
            log("whiteboard onContentUpdated");
        }

        @Override
        public void onImageStateChanged(String url, Constants.WBImageState state) {
        }

        @Override
        public void onViewScaleChanged(float newValue) {
        }

        @Override
        public void onRoleTypeChanged(Constants.WBRoleType roleType) {
        }

        @Override
        public void onMessage(long from, byte[] messages) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRtcView = new RtcView(this);
        mCoursePageView = new PanoCoursePageView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 on both children splits the vertical space equally between the
        // video and the course page.
        layout.addView(mRtcView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(mCoursePageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);

        RtcEngineConfig config = new RtcEngineConfig();
        config.context = getApplicationContext();
        config.appId = "example-app";
        config.server = "localhost";
        config.callback = mEngineCallback;
        try {
            // If create throws, onCreate returns with mEngine still null, and onDestroy then skips
            // all teardown.
            mEngine = RtcEngine.create(config);
        } catch (Exception e) {
            log("RtcEngine.create failed: " + e);
            return;
        }
        log("RtcEngine.create -> " + (mEngine != null ? "engine " + mEngine.getSdkVersion() : "null"));

        log("setLocalVideoRender -> " + mEngine.setLocalVideoRender(mRtcView));
        // The logged value is the synchronous result; the join itself is confirmed later through
        // onChannelJoinConfirm.
        log("joinChannel -> " + mEngine.joinChannel("token", "demo-channel", 1001, new RtcChannelConfig()));
        log("startAudio -> " + mEngine.startAudio());
        log("startVideo -> " + mEngine.startVideo(Constants.VideoProfileType.Standard, true));

        // The whiteboard draws once the course page's surface exists; open() may come before that.
        mWhiteboard = mEngine.getWhiteboard();
        // The callback is set before open so the handler is already in place for whatever open
        // reports.
        log("whiteboard setCallback -> " + mWhiteboard.setCallback(mWhiteboardCallback));
        log("whiteboard open -> " + mWhiteboard.open(mCoursePageView));
    }

    /**
     * Draws a line with a finger swipe on the whiteboard and adds a page. Call it once the
     * whiteboard surface is ready.
     */
    public void drawLineAndAddPage() {
        log("whiteboard setToolType Line -> " + mWhiteboard.setToolType(Constants.WBToolType.Line));
        RtcWbView board = mCoursePageView.getAttachRtcWbView();
        // One down time shared by all four events marks them as a single gesture; the event times
        // step by 20 ms.
        long down = SystemClock.uptimeMillis();
        swipe(board, down, down, MotionEvent.ACTION_DOWN, 40, 40);
        swipe(board, down, down + 20, MotionEvent.ACTION_MOVE, 120, 80);
        swipe(board, down, down + 40, MotionEvent.ACTION_MOVE, 200, 120);
        // ACTION_UP repeats the last move point, so the stroke ends at (200,120).
        swipe(board, down, down + 60, MotionEvent.ACTION_UP, 200, 120);
        log("line drawn from (40,40) to (200,120)");

        // With one page to start, the log reads 1 and then 2 if addPage succeeds; ExampleRun
        // checks exactly these two lines.
        log("pages before addPage: " + mWhiteboard.getTotalNumberOfPages());
        log("whiteboard addPage -> " + mWhiteboard.addPage(true));
        log("pages after addPage: " + mWhiteboard.getTotalNumberOfPages());
    }

    @Override
    protected void onDestroy() {
        if (mEngine != null) {
            // Teardown runs whiteboard, channel, engine, the reverse of setup; destroy is static,
            // so mEngine is cleared by hand afterwards.
            log("whiteboard close -> " + mWhiteboard.close());
            log("leaveChannel -> " + mEngine.leaveChannel());
            RtcEngine.destroy();
            log("RtcEngine.destroy done");
            mEngine = null;
        }
        super.onDestroy();
    }

    private static void swipe(RtcWbView view, long downTime, long eventTime, int action, float x, float y) {
        // Meta state 0 means no modifier keys; dispatchTouchEvent handles the event before it
        // returns, so recycling it right after is allowed.
        MotionEvent event = MotionEvent.obtain(downTime, eventTime, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void log(String message) {
        Log.i(TAG, message);
        // Also written to standard output so the messages show in a plain JVM run, not only in the
        // Android log.
        System.out.println("[example] " + message);
    }
}
