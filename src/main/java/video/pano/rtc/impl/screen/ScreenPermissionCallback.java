/*
 * Single-method callback that PanoScreenCaptureAssistantActivity invokes once for each consent
 * result.
 */
package video.pano.rtc.impl.screen;

public interface ScreenPermissionCallback {
    /**
     * @param granted whether the user allowed the screen capture
     */
    void onScreenPermissionRequest(boolean granted);
}
