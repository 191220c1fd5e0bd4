/*
 * Launches the system screen-capture consent screen as soon as it is created. When the result
 * comes back, it stores a granted Intent in ScreenCapturer's static field, reports the outcome
 * through the static callback, and finishes itself. Both hand-offs go through static fields, so
 * mScreenPermissionCallback has to be set before the activity starts for the answer to reach
 * anyone.
 */
package video.pano.rtc.impl.screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

/**
 * Invisible activity that asks the user for screen capture. On consent the result Intent goes to
 * ScreenCapturer.screenCaptureIntent; either way the callback hears the answer and the activity
 * finishes.
 */
public class PanoScreenCaptureAssistantActivity extends Activity {
    private static final int REQUEST_SCREEN_CAPTURE = 1;

    public static ScreenPermissionCallback mScreenPermissionCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled request or a null Intent counts as denial, and
        // ScreenCapturer.screenCaptureIntent is then left as it was.
        boolean granted = resultCode == RESULT_OK && data != null;
        if (granted) {
            ScreenCapturer.screenCaptureIntent = data;
        }
        if (mScreenPermissionCallback != null) {
            mScreenPermissionCallback.onScreenPermissionRequest(granted);
        }
        finish();
    }
}
