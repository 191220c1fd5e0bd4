/*
 * Puts PanoCoursePageView instances into a Robolectric activity and checks how the engine's
 * whiteboard and PanoCoursePageFactory fill them with web, player, PDF and label child views, and
 * how a PanoAnnotation reports its events. The helpers build the screen, run the paused main
 * looper, find child views by type or page id, write a small PDF with PDFBox, and render views
 * into bitmaps for pixel checks. Player state is read from private fields through
 * ReflectionHelpers. PDF loading and rendering are waited on by polling, with real sleeps between
 * looper runs.
 */
package com.welvavia.rtc;

import static com.welvavia.rtc.api.Constants.QResult.OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.welvavia.rtc.WhiteboardTest.ok;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;

import com.google.android.exoplayer2.Player;
import com.welvavia.rtc.api.Constants;
import com.welvavia.rtc.api.PanoAnnotation;
import com.welvavia.rtc.api.PanoCoursePageView;
import com.welvavia.rtc.api.PanoLabelView;
import com.welvavia.rtc.api.RtcWhiteboard;
import com.welvavia.rtc.impl.PanoCoursePageFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import video.pano.rtc.api.PanoExoPlayerView;
import video.pano.rtc.api.PanoMediaPlayerView;
import video.pano.rtc.api.PanoPdfView;
import video.pano.rtc.api.PanoPlayerView;
import video.pano.rtc.api.PanoWebView;

public class CoursePageTest extends EngineTestBase {
    /**
     * Holds the generated PDFs and the annotation snapshot; JUnit deletes the folder after each
     * test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Receives whiteboard callbacks in the first test; its events are cleared before the PDF is
     * opened, so the page report can be found.
     */
    private final WhiteboardTest.Recorder rec = new WhiteboardTest.Recorder();
    /**
     * Set only by screen(), so screen() must run before page() builds a view.
     */
    private Activity activity;

    /** A course page of w x h on screen. */
    private PanoCoursePageView page(ViewGroup parent, int w, int h) {
        // Fixed pixel sizes let the PDF and label checks predict exact coordinates.
        PanoCoursePageView page = new PanoCoursePageView(activity);
        parent.addView(page, new ViewGroup.LayoutParams(w, h));
        return page;
    }

    private LinearLayout screen() {
        // setup() takes the activity through create, start, resume and visible, so added views are
        // attached and get laid out.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        // Vertical, so pages added in one test stack one below another rather than overlap.
        root.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(root);
        return root;
    }

    /** Runs posted work and lets layout passes happen. */
    private static void settle() {
        // Three rounds let work posted by an earlier task, such as a layout after a resize, run as
        // well; each round moves the paused clock 50 ms, 150 ms in all.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> List<T> children(ViewGroup group, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Only direct children are searched, which is where the course page puts its web, player,
        // PDF and label views.
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i))) {
                found.add((T) group.getChildAt(i));
            }
        }
        return found;
    }

    private static PanoWebView web(ViewGroup page, String id) {
        for (PanoWebView view : children(page, PanoWebView.class)) {
            if (id.equals(view.getPageId())) {
                return view;
            }
        }
        // Null means no web view has that page id, which is how the test checks a deleted
        // document.
        return null;
    }

    /** A PDF of letter pages (612 x 792 pt), each with a black square 100 to 300 pt across and 42 to 242 pt down. */
    private File pdf(int pages) throws Exception {
        // TemporaryFolder.newFile fails if the name already exists, so this can be called only
        // once per test.
        File file = tmp.newFile("doc.pdf");
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                // PDPage() defaults to the letter size, 612 x 792 pt.
                PDPage page = new PDPage();
                doc.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                    // PDF coordinates start at the bottom left, so y 550 to 750 lies 792 - 750 =
                    // 42 to 242 pt from the top.
                    content.addRect(100, 550, 200, 200);
                    content.fill();
                }
            }
            doc.save(file);
        }
        return file;
    }

    /** What the label layer shows, as a 640x360 bitmap. */
    private static Bitmap labels(PanoCoursePageView page) {
        Bitmap bitmap = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        // Draws only the first label layer, so other children cannot affect the comparison.
        children(page, PanoLabelView.class).get(0).draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The text drawn at x, y in color, as a label is (14sp, anti-aliased), on a blank 640x360 bitmap. */
    private Bitmap label(String text, int x, int y, int color) {
        Bitmap bitmap = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        // A null text gives a blank bitmap, the expected image when no cursor label is shown.
        if (text != null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The size is converted from sp with the app's display metrics, so sameAs can compare
            // this bitmap pixel for pixel with what the label layer draws.
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, app.getResources().getDisplayMetrics()));
            paint.setColor(color);
            new Canvas(bitmap).drawText(text, x, y, paint);
        }
        return bitmap;
    }

    /** How many progress reports the player view has queued: one while its report loop runs. */
    private static int queuedReports(PanoPlayerView view) {
        // The handler is private to the player view; reports are messages it sends to itself.
        Handler handler = ReflectionHelpers.getField(view, "mHandler");
        int count = 0;
        // Walks the main looper's pending messages from MessageQueue's private mMessages head
        // along each Message's next link; no message is removed.
        for (Message message = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); message != null;
                message = ReflectionHelpers.getField(message, "next")) {
            // Counts only this view's handler with what equal to 3, so messages from other views
            // and handlers are ignored.
            if (message.getTarget() == handler && message.what == 3) {
                count++;
            }
        }
        return count;
    }

    /** The native engine opens, shows, hides and closes web, media and PDF views and cursor labels on the course page. */
    @Test
    public void nativeEngineOpensShowsAndClosesCoursePageViews() throws Exception {
        // Joins first, as user 7, whose cursor label is checked later.
        join();
        PanoCoursePageView page = page(screen(), 640, 360);
        RtcWhiteboard wb = engine.getWhiteboard();
        ok(wb.setCallback(rec), wb.open(page));
        assertSame(page, wb.getAttachedCoursePageView());
        // Gives the page's whiteboard view a 640x360 surface, the same size as the page.
        WhiteboardTest.surface(page.getAttachRtcWbView(), 640, 360);
        settle();

        // The returned page id is what web() matches to find the view.
        String h5 = wb.addH5File("file:///lesson/index.html", "lesson");
        settle();
        PanoWebView web = web(page, h5);
        assertEquals(View.VISIBLE, web.getVisibility());
        // Index 0 means the web view is drawn beneath any children added after it, such as players
        // and labels.
        assertSame(web, page.getChildAt(0));
        // The page's script sets the height, and the view is laid out again; a requested URL with a
        // stray '%' is not decoded.
        web.resize(99.6f);
        // resize posts its change; running one task applies it, and 99.6 rounds to a height of 100
        // px.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(100, web.getLayoutParams().height);
        assertTrue(web.isLayoutRequested());
        assertNull(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, "file:///lesson/100%.png"));

        // Players take a call in a wrong state as on a device: they go into the error state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // The create listener is installed before any player exists, so every MediaPlayer gets the
        // emulated behaviour. MediaInfo takes a duration and a preparation delay: the clip lasts
        // 10 s and needs 5 s to prepare, while the sound lasts 5 s and prepares at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/media/clip.mp4"), new ShadowMediaPlayer.MediaInfo(10000, 5000));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/media/sound.mp3"), new ShadowMediaPlayer.MediaInfo(5000, 0));
        assertEquals(OK, wb.addVideoFile("/media/clip.mp4"));
        settle(); // the view is made when the posted open runs, which reads the player choice
        // Turned on only now, so the clip keeps a MediaPlayer-based view and the sound gets a
        // PanoExoPlayerView.
        page.enableExoPlayer(true);
        assertEquals(OK, wb.addAudioFile("/media/sound.mp3"));
        settle();
        List<PanoPlayerView> media = children(page, PanoPlayerView.class);
        assertEquals(2, media.size());
        assertTrue(media.get(0) instanceof PanoMediaPlayerView);
        assertTrue(media.get(1) instanceof PanoExoPlayerView);
        // Shape ids begin with the whiteboard's name, here default, followed by a dash.
        assertTrue(media.get(0).getShapeId().startsWith("default-"));
        // The ExoPlayer is private to the view; it is read once, and later checks query its play,
        // position and repeat state.
        Player exo = ReflectionHelpers.getField(media.get(1), "mPlayer");
        page.updateMediaStatus(media.get(1).getShapeId(), true, 2f, false);
        settle();
        assertTrue(exo.getPlayWhenReady());
        // The position is in seconds, so 4f seeks to 4000 ms, and the final true sets
        // REPEAT_MODE_ONE.
        page.updateMediaStatus(media.get(1).getShapeId(), false, 4f, true);
        settle();
        assertFalse(exo.getPlayWhenReady());
        assertEquals(4000, exo.getCurrentPosition());
        assertEquals(Player.REPEAT_MODE_ONE, exo.getRepeatMode());
        // Played again within the report interval: one report loop runs, not two.
        page.updateMediaStatus(media.get(1).getShapeId(), true, 4f, true);
        settle();
        // Playing again within the report interval would show as two queued messages if it started
        // a second loop.
        assertEquals(1, queuedReports(media.get(1)));

        // A play status that comes while the media prepares is applied once it is prepared, also
        // after a stop and a new URL.
        PanoPlayerView mediaPlayerView = media.get(0);
        // Read once and reused: the PREPARING checks after stopMedia and setMediaUrl show the same
        // MediaPlayer object is used again.
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(mediaPlayerView, "mPlayer");
        // The clip's 5 s preparation has not ended after settle's 150 ms, so this play status has
        // to wait.
        page.updateMediaStatus(mediaPlayerView.getShapeId(), true, 2f, false);
        settle();
        assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(mediaPlayer).getState());
        // Moving the clock past the preparation delay lets prepare finish, and the stored play
        // status is then applied.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(mediaPlayer.isPlaying());
        page.stopMedia(mediaPlayerView.getShapeId());
        settle();
        // Stopping also hides the view's MediaController.
        assertFalse(((MediaController) ReflectionHelpers.getField(mediaPlayerView, "mediaController")).isShowing());
        // A new URL starts another 5 s preparation, so the status below waits again.
        mediaPlayerView.setMediaUrl("/media/clip.mp4");
        page.updateMediaStatus(mediaPlayerView.getShapeId(), true, 3f, false);
        settle();
        assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(mediaPlayer).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(mediaPlayer.isPlaying());

        // Taken off the screen and put back, both players take a status again.
        ViewGroup parent = (ViewGroup) page.getParent();
        // Removing and re-adding detaches the page and its players from the window, then attaches
        // them again.
        parent.removeView(page);
        parent.addView(page);
        for (PanoPlayerView player : media) {
            page.updateMediaStatus(player.getShapeId(), true, 1f, false);
        }
        settle();
        assertTrue(((Player) ReflectionHelpers.getField(media.get(1), "mPlayer")).getPlayWhenReady());

        rec.events.clear();
        // The PDF loads asynchronously; the loop waits up to 100 rounds of a 20 ms sleep plus
        // settle until both pages are counted.
        String pdf = wb.createDoc(pdf(2).getPath());
        for (int i = 0; i < 100 && wb.getTotalNumberOfPages() != 2; i++) {
            Thread.sleep(20);
            settle();
        }
        PanoPdfView pdfView = children(page, PanoPdfView.class).get(0);
        assertEquals(pdf, pdfView.getShapeId());
        assertEquals(View.VISIBLE, pdfView.getVisibility());
        // Showing a document hides the H5 web view without removing it; the same instance is shown
        // again after switchDoc below.
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(2, wb.getTotalNumberOfPages());
        // The page report for the first of the two pages has reached the whiteboard callback.
        assertTrue(rec.events.contains("page 0/2"));
        // The page fills the view's width, 640 px: the square is 105 to 314 px across and 44 to 253 px down.
        Bitmap shown = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        // Rendering also finishes later, so the view is drawn again each round until the inside of
        // the square turns black.
        for (int i = 0; i < 100 && shown.getPixel(200, 150) != Color.BLACK; i++) {
            Thread.sleep(20);
            settle();
            pdfView.draw(new Canvas(shown));
        }
        // Pixel (200, 150) lies inside the scaled square of 105 to 314 by 44 to 253, and (500,
        // 150) lies to its right on the white page.
        assertEquals(Color.BLACK, shown.getPixel(200, 150));
        assertEquals(Color.WHITE, shown.getPixel(500, 150));

        // With a red foreground and the remote cursor shown, the label layer is expected to draw a
        // red "7", the joined user's id, at the view's centre (320, 180).
        ok(wb.setForegroundColor(0xFFFF0000), wb.enableShowRemoteCursor(true));
        settle();
        assertTrue(label("7", 320, 180, 0xFFFF0000).sameAs(labels(page)));
        assertEquals(OK, wb.enableShowRemoteCursor(false));
        settle();
        // Turning the cursor display off leaves the label layer blank.
        assertTrue(label(null, 0, 0, 0).sameAs(labels(page)));

        // Deleting the PDF removes its view entirely, unlike the hidden web view, which switchDoc
        // shows again.
        ok(wb.deleteDoc(pdf), wb.switchDoc(h5));
        settle();
        assertTrue(children(page, PanoPdfView.class).isEmpty());
        assertEquals(View.VISIBLE, web.getVisibility());
        // Deleting the H5 document removes its web view, and clearing All removes both player
        // views.
        ok(wb.deleteDoc(h5), wb.clearContents(false, Constants.WBClearType.All));
        settle();
        assertNull(web(page, h5));
        assertTrue(children(page, PanoPlayerView.class).isEmpty());

        // The page's opacity is passed on to the whiteboard view it holds.
        page.setOpaque(false);
        settle();
        assertTrue(page.getAttachRtcWbView().isTransparent());
        assertEquals(OK, wb.close());
    }

    /** An id routes to the whiteboard named by the part before its last '-', or by the whole id without '-'. */
    @Test
    public void factoryRoutesIdsByTheirLastDash() {
        // Three 320x100 pages stacked on one screen, one for each whiteboard.
        LinearLayout root = screen();
        PanoCoursePageView pageWb = page(root, 320, 100);
        PanoCoursePageView pageA = page(root, 320, 100);
        PanoCoursePageView pageAB = page(root, 320, 100);
        for (Object[] board : new Object[][] {{"wb", pageWb}, {"a", pageA}, {"a-b", pageAB}}) {
            // Each switch makes that whiteboard current, so getWhiteboard() opens it on its own
            // page.
            assertEquals(OK, engine.switchWhiteboard((String) board[0]));
            engine.getWhiteboard().open((PanoCoursePageView) board[1]);
        }
        PanoCoursePageFactory factory = new PanoCoursePageFactory(engine.getNativeHandle(), engine);
        // By the routing rule, wb-x goes to wb, a-b-c goes to a-b rather than a, and a has no dash
        // and goes to a; zz-1 names zz, a whiteboard that was never opened, so it adds no view
        // anywhere.
        for (String id : new String[] {"wb-x", "a-b-c", "a", "zz-1"}) {
            factory.open(id, "file:///" + id + ".html");
        }
        settle();
        // Each page holds exactly one web view, so no id reached two pages.
        assertEquals(1, children(pageWb, PanoWebView.class).size());
        assertTrue(web(pageWb, "wb-x") != null);
        assertEquals(1, children(pageA, PanoWebView.class).size());
        assertTrue(web(pageA, "a") != null);
        assertEquals(1, children(pageAB, PanoWebView.class).size());
        assertTrue(web(pageAB, "a-b-c") != null);

        // An opened page starts opaque; setOpaque is routed like open and reaches pageAB's
        // whiteboard view.
        assertTrue(factory.getOpaque("a-b-c"));
        factory.setOpaque("a-b-c", false);
        settle();
        assertFalse(factory.getOpaque("a-b-c"));
        assertTrue(pageAB.getAttachRtcWbView().isTransparent());
        assertTrue(factory.getOpaque("a"));
        // zz has no page, so getOpaque gives false.
        assertFalse(factory.getOpaque("zz-1"));
    }

    /** A PDF view is the largest centred 16:9 box in the course page, refitted when the page resizes. */
    @Test
    public void pdfViewFitsSixteenByNine() throws Exception {
        // No join is needed, because only the whiteboard view and the factory are used.
        PanoCoursePageView page = page(screen(), 800, 300);
        engine.getWhiteboard().open(page);
        settle();
        // default-pdf routes by the part before its last dash, default, which is the whiteboard
        // getWhiteboard() opened on this page.
        new PanoCoursePageFactory(engine.getNativeHandle(), engine).openPdf("default-pdf", pdf(1).getPath());
        settle();
        PanoPdfView pdfView = (PanoPdfView) page.getChildAt(0);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) pdfView.getLayoutParams();
        // 800x300 is wider than 16:9, so the height limits the box: 300 x 16 / 9 = 533.3 gives 533
        // wide, centred.
        assertEquals(Arrays.asList(533, 300, Gravity.CENTER), Arrays.asList(lp.width, lp.height, lp.gravity));

        // At 480x300 the page is narrower than 16:9, so the width limits the box: 480 x 9 / 16 =
        // 270 high.
        page.setLayoutParams(new LinearLayout.LayoutParams(480, 300));
        settle();
        lp = (FrameLayout.LayoutParams) pdfView.getLayoutParams();
        assertEquals(Arrays.asList(480, 270), Arrays.asList(lp.width, lp.height));
    }

    /** An annotation from the manager takes a tool, reports a role change and completes a snapshot. */
    @Test
    public void annotationTakesAToolReportsARoleChangeAndCompletesASnapshot() throws Exception {
        join();
        // The manager keeps one annotation per id, so the same object comes back; screen-2 is a
        // separate annotation with its own tool.
        PanoAnnotation anno = engine.getAnnotationMgr().getAnnotation("screen-1");
        assertSame(anno, engine.getAnnotationMgr().getAnnotation("screen-1"));
        List<String> events = new ArrayList<>();
        assertEquals(OK, anno.setCallback(new PanoAnnotation.Callback() {
            @Override public void onAnnoRoleChanged(Constants.WBRoleType role) { events.add("role " + role); }
            @Override public void onSnapshotComplete(Constants.QResult result, String filePath) { events.add("snapshot " + result + " " + filePath); }
        }));
        // A surface over a new SurfaceTexture gives open a target without a display; it is
        // released at the end.
        Surface surface = new Surface(new SurfaceTexture(false));
        ok(anno.open(surface), anno.updateViewSize(320, 180), anno.setToolType(Constants.WBToolType.Ellipse),
                anno.setLineWidth(3), anno.setColor(1, 0, 0, 1), anno.setVisible(true), anno.setRoleType(Constants.WBRoleType.Admin));
        assertEquals(Constants.WBToolType.Ellipse, anno.getToolType());
        assertEquals(Constants.WBToolType.None, engine.getAnnotationMgr().getAnnotation("screen-2").getToolType());

        File file = new File(tmp.getRoot(), "anno.bmp");
        // The snapshot completes and calls back before snapshot returns, so the events are checked
        // at once.
        assertEquals(OK, anno.snapshot(file.getPath()));
        assertEquals(Arrays.asList("role Admin", "snapshot OK " + file.getPath()), events);
        // A 24-bit BMP: a 54-byte header (14 file plus 40 info) and rows of 320 x 3 = 960 bytes,
        // already a multiple of 4 and so unpadded, times 180 rows, makes 172,854 bytes.
        assertEquals(54 + 320 * 3 * 180, file.length());

        // With the callback cleared, the change to Viewer goes unreported, so the list stays at
        // two events.
        ok(anno.setCallback(null), anno.setRoleType(Constants.WBRoleType.Viewer));
        assertEquals(2, events.size());
        ok(anno.close(), anno.stop());
        surface.release();
    }
}
