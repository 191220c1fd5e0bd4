/*
 * Drives screen sharing, remote screen viewing and remote control through the engine under
 * Robolectric. Sharing starts by launching a capture assistant activity, and the test answers that
 * activity's permission request by hand. The default display's real size then decides the encoded
 * size, which a screen stats observer records. Remote viewing is checked through an RtcView's
 * viewport, which synthetic touch gestures move; all their timestamps come from one running clock.
 * Remote control is checked through the cursor image of a RemoteControlView. JUnit makes a new
 * instance per test, so the collected stats, byte total and gesture clock start fresh each time.
 */
package com.welvavia.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.welvavia.rtc.api.Constants.QResult;
import com.welvavia.rtc.api.RemoteControlView;
import com.welvavia.rtc.api.RtcMediaStatsObserver;
import com.welvavia.rtc.api.RtcRemoteController;
import com.welvavia.rtc.api.RtcView;
import com.welvavia.rtc.api.model.stats.RtcVideoSendStats;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplay;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import video.pano.rtc.impl.screen.PanoScreenCaptureAssistantActivity;

public class ScreenTest extends EngineTestBase {
    /**
     * User id of the remote peer whose screen the viewing and control tests subscribe to; the
     * control response must name it, as in "response 9 OK".
     */
    private static final long SHARER = 9;
    /**
     * One "WxH" entry per screen send report, in arrival order; entry 0 holds the first encoded
     * size, and the count is compared before and after a stop.
     */
    private final List<String> mScreenStats = new ArrayList<>();
    /**
     * bytesSent of the newest report, a running total for the share, which lets a test tell a
     * continued share from one that started over.
     */
    private long mScreenBytes;
    /**
     * Gesture clock in ms: each gesture moves it on by its pause and each event by 10, so gestures
     * in one test never share a timestamp.
     */
    private long mTime = 1000;

    /** Starts the screen share and answers the permission activity with resultCode. */
    private void answerScreenPermission(int resultCode) {
        // OK here only means the permission flow was launched; the outcome arrives later as the
        // event "screen OK" or "screen AuthFailed", and a start made while already sharing also
        // returns OK.
        assertEquals(QResult.OK, engine.startScreen());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PanoScreenCaptureAssistantActivity.class.getName(), started.getComponent().getClassName());
        // The activity is built from the very intent the engine started, so it sees what the
        // engine put in that intent.
        Activity activity = Robolectric.buildActivity(PanoScreenCaptureAssistantActivity.class, started).setup().get();
        // Answers the activity's pending start-for-result request with resultCode and an empty
        // data Intent; the activity must finish on either answer.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, resultCode, new Intent());
        assertTrue(activity.isFinishing());
    }

    private void shareScreenOfDisplay(int width, int height) {
        // The real size is set before the permission is answered, because the first send report's
        // size is derived from it.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRealWidth(width);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRealHeight(height);
        // Each report appends its size and overwrites the byte total, so mScreenBytes always holds
        // the newest cumulative value.
        engine.setMediaStatsObserver(new RtcMediaStatsObserver() {
            @Override
            public void onScreenSendStats(RtcVideoSendStats stats) {
                mScreenStats.add(stats.width + "x" + stats.height);
                mScreenBytes = stats.bytesSent;
            }
        });
        answerScreenPermission(Activity.RESULT_OK);
        // The caller reads mScreenStats.get(0) next, so at least one report must have arrived by
        // now or that read throws IndexOutOfBoundsException.
        idle();
    }

    /** The capture helper threads that are running now. */
    private static List<Thread> captureThreads() {
        List<Thread> threads = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("ScreenCaptureThread")) {
                threads.add(thread);
            }
        }
        return threads;
    }

    @Test
    public void screenShareAsksPermissionCapturesAndStops() throws InterruptedException {
        join();
        // The javadoc example of ScreenCapturer: portrait 1080x2340 within 1920x1080 gives 886x1920.
        shareScreenOfDisplay(1080, 2340);
        // Taken while the share runs; the list is checked non-empty later so the join loop cannot
        // pass vacuously.
        List<Thread> helpers = captureThreads();
        assertTrue(events.contains("screen OK"));
        // Height is the tighter limit: 1920 / 2340 scales width 1080 to about 886.2, giving
        // 886x1920.
        assertEquals("886x1920", mScreenStats.get(0));
        // A start while sharing is refused and keeps the share's counters, so the next frame adds to them.
        long bytes = mScreenBytes;
        answerScreenPermission(Activity.RESULT_OK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // A total that had started over would read bytes; exactly 2 * bytes also needs exactly one
        // more frame of the same size counted within the 100 ms advanced above.
        assertEquals(2 * bytes, mScreenBytes);
        assertEquals(QResult.OK, engine.stopScreen());
        // The share's capture helper thread ends with it.
        assertFalse(helpers.isEmpty());
        for (Thread helper : helpers) {
            // Waits up to one second per helper, so a thread that never ends fails the test
            // instead of hanging it.
            helper.join(1000);
            assertFalse(helper.isAlive());
        }
        // The count is sampled before idling: once the share is stopped, no further report may
        // arrive.
        int reports = mScreenStats.size();
        idle();
        assertEquals(reports, mScreenStats.size());

        // A cancelled permission is reported as AuthFailed, and with no share running the stop is
        // refused with InvalidState.
        answerScreenPermission(Activity.RESULT_CANCELED);
        assertEquals("screen AuthFailed", events.get(events.size() - 1));
        assertEquals(QResult.InvalidState, engine.stopScreen());
    }

    @Test
    public void landscapeCaptureSizeKeepsAspectWhenWidthIsTighter() {
        join();
        // Width is the tighter limit here: 1920 / 2400 = 0.8 scales height 1080 to 864, giving
        // 1920x864.
        shareScreenOfDisplay(2400, 1080);
        assertEquals("1920x864", mScreenStats.get(0));
    }

    /**
     * Builds one MotionEvent from flat x, y pairs: pointer i gets id i and the finger tool type,
     * and an odd trailing value is ignored since count is xy.length / 2. Times are in ms of the
     * gesture clock, not the system clock.
     */
    private static MotionEvent touch(long downTime, long time, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(downTime, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Sends the events of one gesture, 10 ms apart, pause ms after the previous one (a tap within
     * 300 ms of a tap makes a double tap); each step is an action and its pointers.
     */
    private void gesture(View view, long pause, Object... steps) {
        // steps must alternate an Integer action and a float[] of coordinates, or the casts throw
        // ClassCastException. Example from mTime 1000: a tap downs at 1100, ups at 1110 and leaves
        // mTime at 1120, so the next tap downs at 1220.
        mTime += pause;
        // Every event of the gesture carries this same down time, which ties its MOVE and UP
        // events to the DOWN.
        long down = mTime;
        for (int i = 0; i < steps.length; i += 2) {
            view.dispatchTouchEvent(touch(down, mTime, (Integer) steps[i], (float[]) steps[i + 1]));
            mTime += 10;
        }
    }

    private void tap(View view) {
        gesture(view, 100, MotionEvent.ACTION_DOWN, new float[]{400, 300}, MotionEvent.ACTION_UP, new float[]{400, 300});
    }

    /**
     * The 500 ms pause keeps a drag from pairing with a preceding tap as a double tap.
     */
    private void drag(View view, float dx, float dy) {
        gesture(view, 500, MotionEvent.ACTION_DOWN, new float[]{400, 300}, MotionEvent.ACTION_MOVE, new float[]{400 + dx, 300 + dy},
                MotionEvent.ACTION_UP, new float[]{400 + dx, 300 + dy});
    }

    /**
     * Looked up reflectively with access forced, so renaming or removing getViewPortX fails only
     * at run time, with NoSuchMethodException.
     */
    private static int viewPortX(RtcView view) throws Exception {
        Method method = RtcView.class.getDeclaredMethod("getViewPortX");
        method.setAccessible(true);
        return (int) method.invoke(view);
    }

    private static String viewPort(RtcView view) {
        return view.getViewPortWidth() + "x" + view.getViewPortHeight();
    }

    @Test
    public void remoteScreenFollowsDoubleTapPanAndPinch() throws Exception {
        join();
        RtcView view = new RtcView(app);
        // A fixed layout gives the view its 800x600 size without a parent.
        view.layout(0, 0, 800, 600);
        assertEquals(QResult.OK, engine.setRemoteScreenRender(SHARER, view));
        assertEquals(QResult.OK, engine.subscribeScreen(SHARER));
        // The 1920x1080 remote screen fits the 800x600 view.
        assertEquals("800x450", viewPort(view));

        // The fitted 800x450 follows from 800 / 1920 scaling 1080 to 450. A double tap shows the
        // screen at 1920x1080, centred so its x is (800 - 1920) / 2 = -560.
        tap(view);
        tap(view);
        assertEquals("1920x1080", viewPort(view));
        assertEquals(-560, viewPortX(view));
        drag(view, -100, 0);
        // A drag pans one to one with the finger: -560 - 100 = -660.
        assertEquals(-660, viewPortX(view));
        tap(view);
        tap(view);
        // A second double tap returns to the fitted 800x450.
        assertEquals("800x450", viewPort(view));

        // Two fingers 200 px apart spread to 400 and then 600 px: zoom 1.5.
        gesture(view, 500, MotionEvent.ACTION_DOWN, new float[]{300, 300},
                MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[]{300, 300, 500, 300},
                MotionEvent.ACTION_MOVE, new float[]{200, 300, 600, 300},
                MotionEvent.ACTION_MOVE, new float[]{100, 300, 700, 300},
                MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[]{100, 300, 700, 300},
                MotionEvent.ACTION_UP, new float[]{100, 300});
        // 1.5 times the fitted size: 800 * 1.5 = 1200 and 450 * 1.5 = 675.
        assertEquals("1200x675", viewPort(view));

        // After unsubscribing, a double tap no longer changes the viewport.
        assertEquals(QResult.OK, engine.unsubscribeScreen(SHARER));
        tap(view);
        tap(view);
        assertEquals("1200x675", viewPort(view));
        // Subscribing again without a new setRemoteScreenRender is refused with InvalidState.
        assertEquals(QResult.InvalidState, engine.subscribeScreen(SHARER));
    }

    /**
     * Set by controlRemoteScreen; cursor() reads its children, so that helper must run first.
     */
    private RemoteControlView mRemoteControlView;
    /**
     * Control responses as "response <user> <result>", in arrival order.
     */
    private final List<String> mControlEvents = new ArrayList<>();

    private RtcRemoteController controlRemoteScreen() {
        join();
        mRemoteControlView = new RemoteControlView(app);
        // Measured and laid out at exactly 800x600 so the inner RtcView gets a size; the cursor
        // positions below follow from its viewport.
        mRemoteControlView.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        mRemoteControlView.layout(0, 0, 800, 600);
        engine.setRemoteScreenRender(SHARER, mRemoteControlView.getRtcView());
        assertEquals(QResult.OK, engine.subscribeScreen(SHARER));
        RtcRemoteController controller = engine.getRemoteController();
        // Only responses are recorded; request and cancel callbacks are ignored.
        controller.setCallback(new RtcRemoteController.Callback() {
            @Override
            public void onRemoteControlRequest(long userId, boolean elevating) {
            }

            @Override
            public void onRemoteControlResponse(long userId, QResult result) {
                mControlEvents.add("response " + userId + " " + result);
            }

            @Override
            public void onRemoteControlCancelled(long userId, QResult reason) {
            }
        });
        // The caller checks mControlEvents right after this returns, so the response must already
        // have been delivered by then.
        assertEquals(QResult.OK, controller.requestControl(SHARER, false));
        return controller;
    }

    private ImageView cursor() {
        // Child 1 is taken to be the cursor; a different child order breaks the cast or reads
        // another view.
        return (ImageView) mRemoteControlView.getChildAt(1);
    }

    private String cursorAt() {
        // Translations are truncated to whole pixels before comparing.
        return (int) cursor().getTranslationX() + "," + (int) cursor().getTranslationY();
    }

    @Test
    public void remoteControlShowsCursorAndMovesItWithTouchpadGestures() {
        RtcRemoteController controller = controlRemoteScreen();
        assertEquals("[response 9 OK]", mControlEvents.toString());
        // One 32 px icon is drawn at half the density.
        float density = app.getResources().getDisplayMetrics().density;
        assertEquals(View.VISIBLE, cursor().getVisibility());
        // At density 2, for example, this is Math.round(32 * 2 / 2) = 32 px.
        assertEquals(Math.round(32 * density / 2), ((BitmapDrawable) cursor().getDrawable()).getBitmap().getWidth());
        // The viewport is 800x450 at (0, 75); the cursor starts at its top left corner.
        assertEquals("0,75", cursorAt());

        // The tap leaves the cursor in place; the drag moves it by the finger's delta, from (0,
        // 75) to (100, 125).
        tap(mRemoteControlView.getRtcView());
        drag(mRemoteControlView.getRtcView(), 100, 50);
        assertEquals("100,125", cursorAt());

        // Once control is cancelled, drags no longer move the cursor, and a second cancel is
        // refused with InvalidState.
        assertEquals(QResult.OK, controller.cancelControl(SHARER));
        drag(mRemoteControlView.getRtcView(), 100, 50);
        assertEquals("100,125", cursorAt());
        assertEquals(QResult.InvalidState, controller.cancelControl(SHARER));
    }

    @Test
    public void remoteCursorStaysWithinTheViewport() {
        controlRemoteScreen();
        // The cursor clamps to the viewport edges, inclusive: right 0 + 800, bottom 75 + 450 =
        // 525; the large negative drag pins it back at the top left, (0, 75).
        drag(mRemoteControlView.getRtcView(), 1000, 1000);
        assertEquals("800,525", cursorAt());
        drag(mRemoteControlView.getRtcView(), -2000, -2000);
        assertEquals("0,75", cursorAt());
    }
}
