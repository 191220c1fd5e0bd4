/*
 * Captures the screen through a MediaProjection capturer, converts each frame to I420 and hands
 * its planes and strides to native code under nativeHandle, which also drives start, pause,
 * resume, stop and the size and fps setters. A main-looper Runnable resends the last frame each
 * second while no new frame arrives, and a portrait-landscape flip recomputes the capture size.
 */
package video.pano.rtc.impl.screen;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.nio.ByteBuffer;

import video.pano.CapturerObserver;
import video.pano.EglBase;
import video.pano.ScreenCapturerAndroid;
import video.pano.SurfaceTextureHelper;
import video.pano.VideoCapturer;
import video.pano.VideoFrame;
import video.pano.rtc.base.annotation.CalledByNative;
import video.pano.rtc.impl.GlobalRef;

public class ScreenCapturer {
    /**
     * Static and shared by every instance; start passes it to ScreenCapturerAndroid, so it has to
     * be set before start.
     */
    public static Intent screenCaptureIntent;
    private static final long RESEND_TIME_INTERVAL = 1_000;

    private enum Status {
        IDLE,
        RUNNING,
        PAUSED,
    }

    private final long nativeHandle;
    private VideoCapturer capturer;
    private EglBase eglBase;
    private SurfaceTextureHelper surfaceTextureHelper;
    private final Display display;
    /**
     * getCaptureSize applies maxWidth to the longer screen side and maxHeight to the shorter; both
     * stay 0 until setMaxCaptureSize.
     */
    private int maxWidth;
    private int maxHeight;
    private int captureWidth;
    private int captureHeight;
    private int captureFps;

    private Status status = Status.IDLE;

    private int lastRotation;

    private long lastFrameCapturedTime;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Resends the last frame and rearms itself, so native gets one frame per second until
     * onFrameCaptured, pause or stop removes it.
     */
    private final Runnable checkResendLastFrame = new Runnable() {
        @Override
        public void run() {
            nativeResendLastFrame(nativeHandle);
            lastFrameCapturedTime = System.currentTimeMillis();
            handler.postDelayed(this, RESEND_TIME_INTERVAL);
        }
    };

    public ScreenCapturer(long nativeHandle) {
        this.nativeHandle = nativeHandle;
        // Needs GlobalRef.init to have run first, since it reads the static application context.
        WindowManager wm = (WindowManager) GlobalRef.applicationContext.getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();
    }

    @CalledByNative
    public int start() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // MediaProjection needs API 21, so older devices get -9.
            return -9;
        }
        // Only RUNNING is refused with -4; IDLE and PAUSED both go on to build a new capturer.
        if (status == Status.RUNNING) {
            return -4;
        }
        lastRotation = display.getRotation();
        capturer = new ScreenCapturerAndroid(screenCaptureIntent, new MediaProjection.Callback() {
            @Override
            public void onStop() {
                // Clearing capturer makes a later stop return -9 and setCaptureFps skip
                // reformatting.
                capturer = null;
            }
        });
        // Both are released by stop().
        eglBase = EglBase.create();
        surfaceTextureHelper = SurfaceTextureHelper.create("ScreenCaptureThread", eglBase.getEglBaseContext());
        capturer.initialize(surfaceTextureHelper, GlobalRef.applicationContext, new CapturerObserver() {
            @Override
            public void onCapturerStarted(boolean success) {
                nativeCapturerStarted(nativeHandle, success);
            }

            @Override
            public void onCapturerStopped() {
                nativeCapturerStopped(nativeHandle);
            }

            @Override
            public void onFrameCaptured(VideoFrame videoFrame) {
                // Frames that arrive while paused or idle are dropped and do not rearm the resend.
                if (status != Status.RUNNING) {
                    return;
                }
                // Cancels the pending resend, whether or not it has fired and rearmed itself. Only
                // before the first frame and after pause() or stop() is lastFrameCapturedTime 0
                // with no resend pending.
                if (lastFrameCapturedTime != 0) {
                    handler.removeCallbacks(checkResendLastFrame);
                }
                checkRotationChange();
                VideoFrame.Buffer buffer = videoFrame.getBuffer();
                // The converted buffer is released right after the native call returns, so the
                // plane ByteBuffers are valid only during that call.
                VideoFrame.I420Buffer i420Buffer = buffer.toI420();
                ByteBuffer[] byteBuffers = new ByteBuffer[3];
                byteBuffers[0] = i420Buffer.getDataY();
                byteBuffers[1] = i420Buffer.getDataU();
                byteBuffers[2] = i420Buffer.getDataV();
                ImageFormat imageFormat = new ImageFormat();
                // I420 pixel format
                imageFormat.pxfmt = 8;
                imageFormat.width = videoFrame.getBuffer().getWidth();
                imageFormat.height = videoFrame.getBuffer().getHeight();
                imageFormat.stride = new int[]{i420Buffer.getStrideY(), i420Buffer.getStrideU(), i420Buffer.getStrideV()};
                nativeOnFrameCaptured(nativeHandle, byteBuffers, imageFormat, 0);
                i420Buffer.release();
                lastFrameCapturedTime = System.currentTimeMillis();
                handler.postDelayed(checkResendLastFrame, RESEND_TIME_INTERVAL);
            }
        });
        getCaptureSize();
        capturer.startCapture(captureWidth, captureHeight, captureFps);
        status = Status.RUNNING;
        return 0;
    }

    private void checkRotationChange() {
        int currentRotation = display.getRotation();
        // Rotation constants run 0 to 3 for 0, 90, 180 and 270 degrees, so an odd sum means
        // orientation flipped: last 0, now 1 gives 1 and recomputes; last 0, now 2 gives 2 and
        // keeps the format.
        if ((currentRotation + lastRotation) % 2 == 1) {
            // capturer.changeCaptureFormat 仅旋转 180 度时不变，旋转 90/270 时会变化
            getCaptureSize();
            capturer.changeCaptureFormat(captureWidth, captureHeight, captureFps);
        }
        lastRotation = currentRotation;
    }

    /**
     * Fits the real screen size into the max box keeping its aspect ratio: for a 1080x2340
     * portrait screen with max 1280x720, first 720x1280, then ratioW 1.5 is below ratioH about
     * 1.83, so width becomes 1080*1280/2340, truncated to 590.
     */
    private void getCaptureSize() {
        DisplayMetrics dm = new DisplayMetrics();
        display.getRealMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        if (screenWidth >= screenHeight) {
            captureWidth = Math.min(maxWidth, screenWidth);
            captureHeight = Math.min(maxHeight, screenHeight);
        } else {
            captureWidth = Math.min(maxHeight, screenWidth);
            captureHeight = Math.min(maxWidth, screenHeight);
        }
        float ratioW = screenWidth * 1f / captureWidth;
        float ratioH = screenHeight * 1f / captureHeight;
        // The side shrunk most stays clamped and the other is rescaled from the screen aspect
        // ratio, with the cast truncating.
        if (ratioW >= ratioH) {
            captureHeight = (int) (screenHeight * captureWidth * 1f / screenWidth);
        } else {
            captureWidth = (int) (screenWidth * captureHeight * 1f / screenHeight);
        }
    }

    @CalledByNative
    public int pause() {
        // The capturer keeps running; onFrameCaptured drops frames by status, and clearing
        // lastFrameCapturedTime marks no resend pending.
        status = Status.PAUSED;
        lastFrameCapturedTime = 0;
        handler.removeCallbacks(checkResendLastFrame);
        return 0;
    }

    @CalledByNative
    public int resume() {
        // Only flips status; the resend loop restarts with the next captured frame.
        status = Status.RUNNING;
        return 0;
    }

    @CalledByNative
    public int stop() {
        status = Status.IDLE;
        lastFrameCapturedTime = 0;
        handler.removeCallbacks(checkResendLastFrame);
        // With no capturer, because start never ran or the projection ended, stop returns -9
        // without disposing anything.
        if (capturer != null) {
            // stopCapture may end the projection, whose onStop clears capturer.
            VideoCapturer stoppedCapturer = capturer;
            try {
                stoppedCapturer.stopCapture();
            } catch (InterruptedException e) {
                return -2;
            }
            stoppedCapturer.dispose();
            surfaceTextureHelper.dispose();
            eglBase.release();
        } else {
            return -9;
        }
        return 0;
    }

    @CalledByNative
    public int setCaptureFps(int fps) {
        captureFps = fps;
        // Also recomputes the size from the current screen and max bounds; with no capturer the
        // values just wait for the next start.
        getCaptureSize();
        if (capturer != null) {
            capturer.changeCaptureFormat(captureWidth, captureHeight, captureFps);
        }
        return 0;
    }

    @CalledByNative
    public int setMaxCaptureSize(int maxWidth, int maxHeight) {
        // Only stores the bounds; they take effect at the next start, orientation flip or
        // setCaptureFps.
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        return 0;
    }

    private static native void nativeCapturerStarted(long nativeCapturer, boolean success);

    private static native void nativeCapturerStopped(long nativeCapturer);

    private static native void nativeCapturerError(long nativeCapturer, int error);

    private static native void nativeOnFrameCaptured(long nativeCapturer, ByteBuffer[] buffers, ImageFormat imageFormat, long timestampNs);

    private static native void nativeResendLastFrame(long nativeCapturer);

    public static class ImageFormat {
        int pxfmt = 0;
        int width = 0;
        int height = 0;
        int rotation = 0;
        int[] stride;
    }
}
