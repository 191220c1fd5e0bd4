/*
 * Feeds cursor shapes for remote user 9 to RtcRemoteControllerImpl. It checks the bitmap width and
 * position given to the RemoteControlView's cursor image, both scaled by the display density.
 * Cursors arrive before any view exists and are kept by type, so a later cursor of a known type
 * without icons reuses the earlier bitmap.
 */
package com.welvavia.rtc.impl;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.welvavia.rtc.EngineTestBase;
import com.welvavia.rtc.api.RemoteControlView;

import org.junit.Test;

import video.pano.rtc.remotecontrol.MouseCursor;

/** Cursor bitmaps as native code hands them to RtcRemoteControllerImpl. */
public class RemoteCursorTest extends EngineTestBase {
    /**
     * Four bytes per pixel with no row padding, so the stride is width * 4; the pixel data is left
     * zeroed.
     */
    private static MouseCursor.IconData icon(int size) {
        MouseCursor.IconData icon = new MouseCursor.IconData();
        icon.width = size;
        icon.height = size;
        icon.stride = size * 4;
        icon.data = new byte[size * size * 4];
        return icon;
    }

    private static MouseCursor cursor(int type, MouseCursor.IconData... icons) {
        MouseCursor cursor = new MouseCursor();
        cursor.type = type;
        // Every cursor uses the hotspot (8, 8), so the expected offsets differ only in how the
        // hotspot is scaled.
        cursor.hotspotx = 8;
        cursor.hotspoty = 8;
        cursor.icons = icons;
        return cursor;
    }

    /** Bitmap width and the hotspot offset from the viewport's top left corner (0, 75). */
    private static String shown(ImageView cursorView) {
        return ((BitmapDrawable) cursorView.getDrawable()).getBitmap().getWidth() + " at "
                + (int) cursorView.getTranslationX() + "," + (int) (cursorView.getTranslationY() - 75);
    }

    @Test
    public void cursorBitmapsAreScaledByTheirIcons() {
        join();
        RtcRemoteControllerImpl controller = (RtcRemoteControllerImpl) engine.getRemoteController();
        // Control granted before any remote screen view: a cursor type that comes twice is kept.
        controller.requestControl(9, false);
        controller.onRemoteControlMouseCursor(9, cursor(1, icon(32)));
        controller.onRemoteControlMouseCursor(9, cursor(1, icon(32)));
        RemoteControlView view = new RemoteControlView(app);
        // Measured and laid out at 800 x 600 so the view has a size before the remote screen is
        // rendered into it.
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 800, 600);
        engine.setRemoteScreenRender(9, view.getRtcView());
        engine.subscribeScreen(9);
        // Child 1 is taken to be the cursor image; the cast fails if the view's children change
        // order.
        ImageView cursorView = (ImageView) view.getChildAt(1);
        // Rounded so expected values are whole numbers; for example, density 1 expects 16 and -4
        // for the first cursor.
        int density = Math.round(app.getResources().getDisplayMetrics().density);

        // One icon: drawn at half the density, hotspot too.
        controller.onRemoteControlMouseCursor(9, cursor(1, icon(32)));
        assertEquals(16 * density + " at " + -4 * density + "," + -4 * density, shown(cursorView));
        // Two icons: the second, double-size one at half its size; the hotspot is not halved.
        controller.onRemoteControlMouseCursor(9, cursor(2, icon(32), icon(64)));
        assertEquals(32 * density + " at " + -8 * density + "," + -8 * density, shown(cursorView));
        // A known type without icons comes from the cache.
        controller.onRemoteControlMouseCursor(9, cursor(1));
        assertEquals(16 * density + " at " + -4 * density + "," + -4 * density, shown(cursorView));
    }
}
