/*
 * Drives ExampleActivity through its whole lifecycle under Robolectric and checks its log. Because
 * no real surface is ever created, the test calls the whiteboard view's surface callbacks itself
 * between setup and drawing. It then draws, destroys the activity and asserts on the lines logged
 * under ExampleActivity.TAG.
 */
package com.welvavia.rtc.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.welvavia.rtc.api.PanoCoursePageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs ExampleActivity under Robolectric with the native stand-in; the activity prints its log.
 * Robolectric never creates surfaces, so this runner plays the system's part and reports the
 * whiteboard surface as created. Run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() {
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        // Drains the main looper so anything posted during setup has run before the surface is
        // reported.
        idle();

        // android.R.id.content holds the LinearLayout passed to setContentView; its child 1 is the
        // course page and child 0 the video view.
        ViewGroup layout = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        PanoCoursePageView coursePageView = (PanoCoursePageView) layout.getChildAt(1);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(coursePageView.getAttachRtcWbView()).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            // surfaceCreated comes first, as Android orders these callbacks; 640x360 is the size
            // the whiteboard is told its surface has.
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 640, 360);
        }
        idle();

        controller.get().drawLineAndAddPage();
        idle();
        // Destroying the activity runs onDestroy, which logs leaveChannel; the last assert depends
        // on it.
        controller.pause().stop().destroy();
        idle();

        List<String> log = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExampleActivity.TAG)) {
            log.add(item.msg);
        }
        // The expected messages rely on QResult.toString() giving the constant name, e.g. OK; the
        // whole log is the failure message.
        assertTrue(log.toString(), log.contains("joinChannel -> OK"));
        assertTrue(log.toString(), log.contains("callback onChannelJoinConfirm OK"));
        assertTrue(log.toString(), log.contains("pages before addPage: 1"));
        assertTrue(log.toString(), log.contains("pages after addPage: 2"));
        assertTrue(log.toString(), log.contains("leaveChannel -> OK"));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
