/*
 * Robolectric tests that drive the whiteboard API end to end through the engine set up by
 * EngineTestBase. Every callback is recorded as one text line in Recorder, and the lines are
 * compared in order. The helpers fake the view's surface life, send synthetic MotionEvents, and
 * read pixels back from BMP snapshots written to a temporary folder. Most tests open a board on a
 * view, call surface() so the view has a size, act on it, then check events, results or snapshot
 * pixels. snapshot() clears the recorded events, so any check on earlier events has to come before
 * it.
 */
package com.welvavia.rtc;

import static com.welvavia.rtc.api.Constants.QResult.InvalidState;
import static com.welvavia.rtc.api.Constants.QResult.OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.welvavia.rtc.api.Constants;
import com.welvavia.rtc.api.PanoCoursePageView;
import com.welvavia.rtc.api.RtcEngine;
import com.welvavia.rtc.api.RtcWbView;
import com.welvavia.rtc.api.RtcWhiteboard;
import com.welvavia.rtc.api.WBStamp;
import com.welvavia.rtc.api.WBVisionConfig;
import com.welvavia.rtc.impl.RtcWhiteboardImpl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import video.pano.rtc.impl.whiteboard.WBTextDialog;

public class WhiteboardTest extends EngineTestBase {
    /**
     * Each test gets fresh folders for snapshots and created documents, and JUnit deletes them
     * after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Records the whiteboard events as text. */
    static class Recorder implements RtcWhiteboard.Callback {
        /**
         * Lines are filled in call order, so tests compare whole lists, clearing the list before
         * the steps they check.
         */
        final List<String> events = new ArrayList<>();
        @Override public void onPageNumberChanged(int page, int total) { events.add("page " + page + "/" + total); }
        /**
         * Image state changes are ignored, so image loading never adds lines to the lists asserted
         * below.
         */
        @Override public void onImageStateChanged(String url, Constants.WBImageState state) { }
        @Override public void onViewScaleChanged(float scale) { events.add("scale " + scale); }
        @Override public void onRoleTypeChanged(Constants.WBRoleType role) { events.add("role " + role); }
        @Override public void onContentUpdated() { events.add("content"); }
        @Override public void onSnapshotComplete(Constants.QResult result, String filename) { events.add("snapshot " + result + " " + filename); }
        @Override public void onMessage(long from, byte[] msg) { events.add("message " + from + " " + new String(msg)); }
        @Override public void onAddH5File(Constants.QResult result, String fileId) { events.add("h5 " + result + " " + fileId); }
        @Override public void onCreateDoc(Constants.QResult result, String fileId) { events.add("create " + result + " " + fileId); }
        @Override public void onDeleteDoc(Constants.QResult result, String fileId) { events.add("delete " + result + " " + fileId); }
        @Override public void onSwitchDoc(Constants.QResult result, String fileId) { events.add("switch " + result + " " + fileId); }
        @Override public void onVisionShareStarted(long userId) { events.add("vision start " + userId); }
        @Override public void onVisionShareStopped(long userId) { events.add("vision stop " + userId); }
    }

    /**
     * JUnit makes a new test instance for each test method, so each test has its own recorder and
     * lines never carry over between tests.
     */
    private final Recorder rec = new Recorder();

    /** Plays the surface's life: created, then sized w x h. */
    static void surface(RtcWbView view, int w, int h) {
        SurfaceHolder holder = view.getHolder();
        // Each callback registered on Robolectric's fake holder gets created and then changed
        // before the next callback, as a real surface reports. The size given here is the one the
        // snapshot header later shows (640 x 360 in the first test).
        for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(holder);
            cb.surfaceChanged(holder, PixelFormat.RGBA_8888, w, h);
        }
    }

    /** Snapshots the current page; returns the BMP's bytes. */
    private byte[] snapshot(RtcWhiteboard wb) throws Exception {
        rec.events.clear();
        File dir = tmp.newFolder();
        assertEquals(OK, wb.snapshot(Constants.WBSnapshotMode.View, dir.getPath()));
        // The file path is whatever follows the "snapshot OK " prefix. If no line came, get(0)
        // throws before the assert below runs.
        String path = rec.events.get(0).substring("snapshot OK ".length());
        assertTrue(rec.events.get(0).startsWith("snapshot OK " + dir.getPath()));
        return Files.readAllBytes(new File(path).toPath());
    }

    private static int le32(byte[] bmp, int at) {
        // Little-endian 32-bit read, as BMP headers store numbers; for example, bytes 80 02 00 00
        // give 640.
        return (bmp[at] & 0xFF) | (bmp[at + 1] & 0xFF) << 8 | (bmp[at + 2] & 0xFF) << 16 | (bmp[at + 3] & 0xFF) << 24;
    }

    /** The RGB of pixel x, y of a bottom-up 24-bit BMP, as 0xRRGGBB. */
    static int pixel(byte[] bmp, int x, int y) {
        // Width and height sit at offsets 18 and 22 of a BMP with the usual 54-byte header. Each
        // row is padded to a multiple of 4 bytes: w = 10 gives 30 + 3 = 33, masked down to 32.
        int w = le32(bmp, 18), h = le32(bmp, 22), row = (w * 3 + 3) & ~3;
        // Rows are stored bottom-up, so y = 0 is the last row stored: with h = 360 it is row 359.
        int at = 54 + (h - 1 - y) * row + x * 3;
        // Pixel bytes are stored blue, green, red, so red is the third byte.
        return (bmp[at + 2] & 0xFF) << 16 | (bmp[at + 1] & 0xFF) << 8 | (bmp[at] & 0xFF);
    }

    private static boolean touch(View view, int action, long downTime, long time, float x, float y) {
        // Meta state is 0 and there is one pointer. The event is recycled once dispatch returns,
        // so the view may only read it during the call.
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        boolean consumed = view.dispatchTouchEvent(event);
        event.recycle();
        return consumed;
    }

    private static boolean down(View view) {
        // Down time and event time are the same, and (5, 5) lies inside any sized view. Callers
        // only look at whether the down is consumed.
        long t = SystemClock.uptimeMillis();
        return touch(view, MotionEvent.ACTION_DOWN, t, t, 5, 5);
    }

    /** A one-finger stroke from the first point through the others. */
    static void drag(View view, float... xy) {
        // xy holds x, y pairs and needs an even length of at least two; otherwise an index throws.
        // Times step 10 ms per array index. For example, drag(v, 10, 10, 60, 10, 120, 10) sends
        // down at t, moves at t + 20 and t + 40, and up at (120, 10) at t + 60.
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, down, down, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) {
            touch(view, MotionEvent.ACTION_MOVE, down, down + i * 10, xy[i], xy[i + 1]);
        }
        touch(view, MotionEvent.ACTION_UP, down, down + xy.length * 10, xy[xy.length - 2], xy[xy.length - 1]);
    }

    /**
     * Down and up come 50 ms apart at one point. Callers pass the down time so two taps can be
     * spaced exactly, as the 150 ms double tap in drawingAndTextOnTheView is.
     */
    static void tap(View view, float x, float y, long down) {
        touch(view, MotionEvent.ACTION_DOWN, down, down, x, y);
        touch(view, MotionEvent.ACTION_UP, down, down + 50, x, y);
    }

    static EditText editText(Dialog dialog) {
        // Takes the first child of the dialog's content frame as its text field; a dialog laid out
        // any other way makes the cast fail.
        return (EditText) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Asserts that every call gave OK. */
    static void ok(Constants.QResult... results) {
        // All arguments are evaluated before this loop, so every call has already run even when an
        // earlier one failed. The first non-OK result fails the test.
        for (Constants.QResult result : results) {
            assertEquals(OK, result);
        }
    }

    /** The whiteboard API on a view, through the native engine, with its events. */
    @Test
    public void whiteboardApiOnAViewWithItsEvents() throws Exception {
        join();
        RtcWhiteboard wb = engine.getWhiteboard();
        // getCurrentWhiteboardId reports the engine's current board: the same method on this board
        // returns "other" in a later test once the engine has switched.
        assertEquals("default", wb.getCurrentWhiteboardId());
        RtcWbView view = new RtcWbView(app);
        ok(wb.setCallback(rec), wb.open(view));
        assertSame(view, wb.getAttachedRtcWbView());
        // The view is asserted ready after this. The 640 x 360 size comes back in the snapshot
        // header below.
        surface(view, 640, 360);
        assertTrue(view.isViewReady());

        WBStamp stamp = new WBStamp();
        stamp.stampId = "star";
        stamp.path = "file:///star.png";
        ok(wb.setRoleType(Constants.WBRoleType.Admin), wb.setToolType(Constants.WBToolType.Rect),
                wb.setFillType(Constants.WBFillType.Color), wb.setFillColor(0xFF336699), wb.setFontStyle(Constants.WBFontStyle.Bold),
                wb.setFontSize(30), wb.addStamp(stamp), wb.setStamp("star"), wb.setCurrentScaleFactor(2f));
        assertEquals(Constants.WBToolType.Rect, wb.getToolType());
        assertEquals(2f, wb.getCurrentScaleFactor(), 0);
        // Of the nine setters, only the role and scale changes raise events, in call order.
        assertEquals(Arrays.asList("role Admin", "scale 2.0"), rec.events);

        rec.events.clear();
        // Traced with zero-based pages, starting from one page. addPage(true) appends and moves to
        // the new page (1/2). insertPage(0, false) shifts the current page to index 2 of 3 without
        // moving. removePage(2) removes the current page, leaving 1/2. gotoPage(0) gives 0/2.
        ok(wb.addPage(true), wb.insertPage(0, false), wb.removePage(2), wb.gotoPage(0));
        // At page 0 there is no previous page, and the refusal raises no page event; nextPage then
        // gives 1/2.
        assertEquals(InvalidState, wb.prevPage());
        ok(wb.nextPage());
        assertEquals(Arrays.asList("page 1/2", "page 2/3", "page 1/2", "page 0/2", "page 1/2"), rec.events);
        assertEquals(1, wb.getCurrentPageNumber());
        assertEquals(2, wb.getTotalNumberOfPages());

        // A fresh board has nothing to undo. After one image, undo and redo both succeed, and a
        // second redo has nothing left.
        assertEquals(InvalidState, wb.undo());
        ok(wb.addImageFile("file:///picture.png"), wb.undo(), wb.redo());
        assertEquals(InvalidState, wb.redo());

        rec.events.clear();
        // The board's own file comes first, and files are listed in creation order. Deleting the
        // PDF drops it while the order of the rest holds.
        String board = wb.getCurrentFileId();
        String h5 = wb.addH5File("file:///lesson/index.html", "lesson");
        String pdf = wb.createDoc(tmp.getRoot() + "/doc.pdf");
        assertEquals(Arrays.asList(board, h5, pdf), wb.enumerateFiles());
        assertEquals("doc.pdf", wb.getFileInfo(pdf).name);
        // The creator is 7, the same user id the vision events report below.
        assertEquals(7, wb.getFileInfo(pdf).creator);
        ok(wb.switchDoc(h5));
        assertEquals(h5, wb.getCurrentFileId());
        ok(wb.deleteDoc(pdf));
        // containsAll checks only that the four results came, not their order.
        assertTrue(rec.events.containsAll(Arrays.asList("h5 OK " + h5, "create OK " + pdf, "switch OK " + h5, "delete OK " + pdf)));
        assertEquals(Arrays.asList(board, h5), wb.enumerateFiles());
        ok(wb.switchDoc(board), wb.clearContents(false, Constants.WBClearType.All));
        // The snapshot is taken back on the board's file after clearing, and its BMP header gives
        // the surface size.
        byte[] bmp = snapshot(wb);
        assertEquals(Arrays.asList(640, 360), Arrays.asList(le32(bmp, 18), le32(bmp, 22)));

        rec.events.clear();
        WBVisionConfig vision = new WBVisionConfig();
        vision.width = 1280;
        vision.height = 720;
        // Of these calls, only starting and stopping the vision share raise events. Following,
        // messaging and the enable switches add none, and sendMessage to user 8 does not come back
        // as an event.
        ok(wb.initVision(vision), wb.startShareVision(), wb.stopShareVision(), wb.startFollowVision(), wb.stopFollowVision(),
                wb.sendMessage(8, "hi".getBytes()), wb.broadcastMessage("all".getBytes()),
                wb.enableShowDraws(false), wb.enableScaleMove(false), wb.enableAutoSelected(true), wb.enableCursorPosSync(true));
        ((RtcWhiteboardImpl) wb).onMessage(8, "hello".getBytes()); // a message from user 8, as native hands it on
        assertEquals(Arrays.asList("vision start 7", "vision stop 7", "message 8 hello"), rec.events);

        // Each board id keeps its own object and pages. "second" starts with one page, and
        // switching back returns the first object with its two pages.
        ok(engine.switchWhiteboard("second"));
        RtcWhiteboard second = engine.getWhiteboard();
        assertNotSame(wb, second);
        assertSame(second, engine.getWhiteboardById("second"));
        assertEquals("second", second.getCurrentWhiteboardId());
        assertEquals(1, second.getTotalNumberOfPages());
        ok(engine.switchWhiteboard("default"));
        assertSame(wb, engine.getWhiteboard());
        assertEquals(2, wb.getTotalNumberOfPages());

        // close detaches the view; leave and stop still answer OK afterwards.
        ok(wb.close());
        assertNull(wb.getAttachedRtcWbView());
        ok(wb.leave(), wb.stop());
    }

    /** ARGB ints are unpacked to 0..1 floats for native, and floats packed back for the course page. */
    @Test
    public void coloursUnpackedForNativeAndPackedForTheCoursePage() throws Exception {
        // This test never calls join(), and setBackgroundColor is called before open: the colour
        // is stored and painted when open attaches the page.
        RtcWhiteboard wb = engine.getWhiteboard();
        wb.setCallback(rec);
        PanoCoursePageView page = new PanoCoursePageView(app);
        // set before open: kept and painted on open; channels truncate, and above 1.0 wraps (1.2 * 255 = 306 -> 50)
        assertEquals(OK, wb.setBackgroundColor(1f, 1.2f, 0.5f, 1f));
        assertEquals(OK, wb.open(page));
        // Arguments are red, green, blue, alpha. Red 1.0 gives 0xFF, and blue 0.5 * 255 = 127.5
        // truncates to 127 = 0x7F. The last argument, 1.0, gives the leading alpha 0xFF.
        assertEquals(0xFFFF327F, ((ColorDrawable) page.getBackground()).getColor());

        // The int form is applied to the already open page at once, alpha included.
        assertEquals(OK, wb.setBackgroundColor(0x40123456));
        assertEquals(0x40123456, ((ColorDrawable) page.getBackground()).getColor());
        // The snapshot is a 24-bit BMP, so the 0x40 alpha is dropped rather than blended, and the
        // pixel is 0x123456 exactly.
        assertEquals(0x123456, pixel(snapshot(wb), 0, 0));
        assertEquals(OK, wb.setBackgroundColor(0xFFFFFFFF));
        assertEquals(0xFFFFFF, pixel(snapshot(wb), 0, 0));
    }

    /** After engine destroy, close, leave and stop no longer reach native and give OK. */
    @Test
    public void closeLeaveStopAfterDestroyAreOk() {
        // The board is still open when the engine is destroyed; close, leave and stop must then
        // answer without it.
        RtcWhiteboard wb = engine.getWhiteboard();
        wb.open(new RtcWbView(app));
        RtcEngine.destroy();
        ok(wb.close(), wb.leave(), wb.stop());
    }

    /** Surface and gesture events of a view act on its own whiteboard and keep the current one. */
    @Test
    public void viewEventsActOnTheirWhiteboardAndRestoreTheCurrentOne() throws Exception {
        // The board is opened on the view while it is current. The engine then switches away, so
        // the view's events below arrive while another board is current.
        RtcWhiteboard wb = engine.getWhiteboard();
        wb.setCallback(rec);
        wb.setToolType(Constants.WBToolType.Path);
        RtcWbView view = new RtcWbView(app);
        wb.open(view);
        assertEquals(OK, engine.switchWhiteboard("other"));

        // Surface and stroke events still reach wb: its callback sees one content update, and the
        // engine's current id stays "other" afterwards.
        surface(view, 320, 200);
        drag(view, 10, 10, 60, 10, 120, 10);
        assertEquals("other", wb.getCurrentWhiteboardId());
        assertEquals(Arrays.asList("content"), rec.events);
        long t = SystemClock.uptimeMillis();
        // This stroke ends with ACTION_CANCEL instead of ACTION_UP; only the current id is checked
        // after it, not the recorded events.
        touch(view, MotionEvent.ACTION_DOWN, t, t, 10, 30);
        touch(view, MotionEvent.ACTION_MOVE, t, t + 20, 60, 30);
        touch(view, MotionEvent.ACTION_CANCEL, t, t + 40, 60, 30);
        assertEquals("other", wb.getCurrentWhiteboardId());

        engine.switchWhiteboard("default");
        // Back on the default board, a width of 320 shows that the surface size sent while "other"
        // was current reached this board.
        assertEquals(320, le32(snapshot(wb), 18));
    }

    /** Touches reach the drawer unless the tool is None, UI response is off or the board is closed. */
    @Test
    public void touchRouting() {
        // No surface is set up here. Whether a down event is consumed depends on the tool, the UI
        // response switch and whether the board is open, and the board's default tool consumes
        // touches.
        RtcWhiteboard wb = engine.getWhiteboard();
        RtcWbView view = new RtcWbView(app);
        wb.open(view);
        assertTrue(down(view));
        wb.setToolType(Constants.WBToolType.None);
        assertFalse(down(view));
        wb.setToolType(Constants.WBToolType.Path);
        assertTrue(down(view));
        wb.enableUIResponse(false);
        assertFalse(down(view));
        wb.enableUIResponse(true);
        assertTrue(down(view));
        wb.close();
        assertFalse(down(view));
    }

    /** A Path stroke drawn with the finger, then text typed with the Text tool and found again by a double tap. */
    @Test
    public void drawingAndTextOnTheView() throws Exception {
        join();
        // The view sits in a set-up activity because the Text tool opens dialogs, and Android
        // dialogs need an activity context to show.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RtcWbView view = new RtcWbView(activity);
        activity.setContentView(view);
        RtcWhiteboard wb = engine.getWhiteboard();
        wb.setCallback(rec);
        wb.open(view);
        surface(view, 640, 360);
        ok(wb.setForegroundColor(0xFF00FF00), wb.setLineWidth(4), wb.setToolType(Constants.WBToolType.Path));
        // Nothing is drawn yet, so undo is refused; the finger stroke below becomes the first
        // undoable step.
        assertEquals(InvalidState, wb.undo());

        // A horizontal stroke along y = 100 from x = 100 to 300. (200, 100) lies on it, and (200,
        // 200) lies 100 pixels off it, on the white background.
        drag(view, 100, 100, 150, 100, 200, 100, 300, 100);
        assertEquals(Arrays.asList("content"), rec.events);
        byte[] bmp = snapshot(wb);
        assertEquals(0x00FF00, pixel(bmp, 200, 100));
        assertEquals(0xFFFFFF, pixel(bmp, 200, 200));
        // Undo takes the stroke out of the picture, and redo puts it back.
        assertEquals(OK, wb.undo());
        assertEquals(0xFFFFFF, pixel(snapshot(wb), 200, 100));
        assertEquals(OK, wb.redo());

        assertEquals(OK, wb.setToolType(Constants.WBToolType.Text));
        rec.events.clear();
        // With the Text tool, a single tap at (50, 60) opens a WBTextDialog whose field uses the
        // foreground colour set above.
        tap(view, 50, 60, SystemClock.uptimeMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the tap becomes a click
        Dialog input = ShadowDialog.getLatestDialog();
        assertTrue(input instanceof WBTextDialog);
        assertTrue(input.isShowing());
        assertEquals(0xFF00FF00, editText(input).getCurrentTextColor());
        editText(input).setText("Hi");
        // Dismissing the dialog commits the typed text, which shows as one content update after
        // idle().
        input.dismiss();
        idle();
        assertEquals(Arrays.asList("content"), rec.events);

        // With Select, two taps 150 ms apart near the text count as a double tap and open a new
        // dialog that holds the stored text.
        assertEquals(OK, wb.setToolType(Constants.WBToolType.Select));
        long t = SystemClock.uptimeMillis();
        tap(view, 60, 70, t);
        tap(view, 60, 70, t + 150);
        Dialog edit = ShadowDialog.getLatestDialog();
        assertNotSame(input, edit);
        assertEquals("Hi", editText(edit).getText().toString());
        // Emptying the text and dismissing raises a second content update; the list was not
        // cleared, so both updates show.
        editText(edit).setText("");
        edit.dismiss();
        idle();
        assertEquals(Arrays.asList("content", "content"), rec.events);
    }
}
