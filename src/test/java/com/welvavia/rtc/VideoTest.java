/*
 * Exercises local and remote video in an RtcView subclass that remembers the last frame, so tests
 * can compare drawn pixels and viewport size with the frames delivered. Before each test two
 * cameras are registered with the Robolectric camera service, back as id 0 and front as id 1, and
 * the engine lists them as camera-0 and camera-1. The tests cover the render lifecycle across
 * preview, start and stop, and texture filters and options set engine-wide or bound to one camera.
 * They also cover argument checks, and the rule that focus and exposure points must fall inside
 * the viewport of an aspect-adjusted preview.
 */
package com.welvavia.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.welvavia.rtc.api.Constants.MediaProcessorType;
import com.welvavia.rtc.api.Constants.PanoOptionType;
import com.welvavia.rtc.api.Constants.QResult;
import com.welvavia.rtc.api.Constants.VideoFrameRateType;
import com.welvavia.rtc.api.Constants.VideoProfileType;
import com.welvavia.rtc.api.IVideoRender;
import com.welvavia.rtc.api.RtcAudioExProcessor;
import com.welvavia.rtc.api.RtcEngine;
import com.welvavia.rtc.api.RtcEngineConfig;
import com.welvavia.rtc.api.RtcSnapshotVideoOption;
import com.welvavia.rtc.api.RtcVideoConfig;
import com.welvavia.rtc.api.RtcVideoDeviceManager;
import com.welvavia.rtc.api.RtcVideoTextureFilter;
import com.welvavia.rtc.api.RtcVideoTextureFilterConfig;
import com.welvavia.rtc.api.RtcView;
import com.welvavia.rtc.api.model.BuiltinTransformParams;
import com.welvavia.rtc.api.model.FaceBeautifyParams;
import com.welvavia.rtc.api.model.QuadTransformParams;
import com.welvavia.rtc.api.model.RtcDeviceInfo;
import com.welvavia.rtc.api.model.VideoBrightnessParams;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import video.pano.VideoFrame;

/** Local and remote video in an RtcView, the local video filters and processors, the video device manager. */
public class VideoTest extends EngineTestBase {
    /**
     * A fresh directory per test for snapshot files, removed afterwards.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private LumaView view;

    /** An RtcView that also keeps the last frame's pixels, to tell what it should show. */
    private static class LumaView extends RtcView {
        /**
         * I420 copy of the last delivered frame, null before any frame; expected() reads it.
         */
        private VideoFrame.I420Buffer mLast;
        /** The texture of the last frame, 0 for an I420 frame. */
        int textureId;

        LumaView(Context context) {
            super(context);
        }

        @Override
        public void onFrame(VideoFrame frame) {
            // Converted before super.onFrame, so the kept pixels belong to the frame being drawn.
            mLast = frame.getBuffer().toI420();
            // A texture id is kept only for texture buffers; the texture test uses it to see which
            // filter's output reached the view.
            textureId = frame.getBuffer() instanceof VideoFrame.TextureBuffer ? ((VideoFrame.TextureBuffer) frame.getBuffer()).getTextureId() : 0;
            super.onFrame(frame);
        }

        /** Pixel x, y of the last frame in RGB: grey from its luma, as the stand-in's chroma is neutral. */
        int expected(int x, int y) {
            // Scales luma by 298/256 above level 16 and clamps: luma 16 gives (0 + 128) >> 8 = 0,
            // and luma 235 gives (298 * 219 + 128) >> 8 = 255. Only the Y plane is read, so the
            // result is always grey.
            int grey = Math.max(0, Math.min(255, (298 * ((mLast.getDataY().get(y * mLast.getStrideY() + x) & 0xFF) - 16) + 128) >> 8));
            return Color.rgb(grey, grey, grey);
        }

        /** What the view shows. */
        Bitmap shown() {
            // Draws at the laid-out size, so layout must have run; a zero width or height makes
            // createBitmap throw IllegalArgumentException.
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            draw(new Canvas(bitmap));
            return bitmap;
        }
    }

    @Before
    public void addCamerasAndView() {
        // Both cameras exist before the engine lists devices.
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        addCamera(cameras, "0", CameraCharacteristics.LENS_FACING_BACK);
        addCamera(cameras, "1", CameraCharacteristics.LENS_FACING_FRONT);
        view = new LumaView(app);
        // At the original ratio the viewport is the size of the last frame
        view.setScalingRatio(IVideoRender.ScalingRatio.SCALE_RATIO_ORIGINAL);
    }

    private static void addCamera(CameraManager cameras, String id, int facing) {
        // Only LENS_FACING is set on the new characteristics.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(cameras).addCamera(id, characteristics);
    }

    private static void assertFrameSize(RtcView view, int width, int height) {
        // Width and height are compared as one string so a failure shows both.
        assertEquals(width + "x" + height, view.getViewPortWidth() + "x" + view.getViewPortHeight());
    }

    @Test
    public void localVideoReachesViewAndFollowsCamera() throws Exception {
        // Starting video without a local render is refused with InvalidState.
        assertEquals(QResult.InvalidState, engine.startVideo(VideoProfileType.Standard, true));
        assertEquals(QResult.OK, engine.setLocalVideoRender(view));
        // Laid out before the preview starts; the 320x180 picture is then centred at ((400 - 320)
        // / 2, (300 - 180) / 2) = (40, 60).
        view.layout(0, 0, 400, 300);
        assertEquals(QResult.OK, engine.startPreview(VideoProfileType.Low, true));
        assertFrameSize(view, 320, 180);
        // The picture 1:1 at (40, 60), black around it
        Bitmap shown = view.shown();
        // (20, 150) lies in the left band and (200, 250) below the picture, whose bottom is at 60
        // + 180 = 240; (340, 230) maps to frame pixel (300, 170).
        assertEquals(Color.BLACK, shown.getPixel(20, 150));
        assertEquals(Color.BLACK, shown.getPixel(200, 250));
        assertEquals(view.expected(0, 0), shown.getPixel(40, 60));
        assertEquals(view.expected(300, 170), shown.getPixel(340, 230));

        assertEquals(QResult.OK, join());
        assertEquals(QResult.OK, engine.startVideo(VideoProfileType.Standard, true));
        assertTrue(events.contains("video OK"));
        // Standard doubles the preview size to 640x360, and mirroring stays off until the config
        // asks for it.
        assertFrameSize(view, 640, 360);
        assertFalse(view.getMirror());
        RtcVideoConfig config = new RtcVideoConfig();
        config.sourceMirror = true;
        assertEquals(QResult.OK, engine.startVideo(true, config));
        assertFrameSize(view, 1280, 720);
        assertTrue(view.getMirror());
        // Mirrored, at (-440, -210): view column x shows frame column 1279 - (x + 440)
        shown = view.shown();
        // Traced: (400 - 1280) / 2 = -440 and (300 - 720) / 2 = -210, so view (0, 0) is frame
        // column 1279 - 440 = 839, row 210, and view (399, 299) is column 440, row 509.
        assertEquals(view.expected(839, 210), shown.getPixel(0, 0));
        assertEquals(view.expected(440, 509), shown.getPixel(399, 299));

        RtcVideoDeviceManager devices = engine.getVideoDeviceManager();
        // Focus support is reported only for the camera in use: camera-1 before switchCamera,
        // camera-0 after it.
        assertTrue(devices.getCameraController("camera-1").isCameraFocusSupported());
        assertEquals(QResult.OK, engine.switchCamera());
        assertTrue(devices.getCameraController("camera-0").isCameraFocusSupported());
        assertFalse(devices.getCameraController("camera-1").isCameraFocusSupported());

        assertEquals(QResult.OK, engine.muteVideo());
        assertEquals(QResult.OK, engine.unmuteVideo());
        assertEquals(QResult.OK, engine.setVideoFrameRate(VideoFrameRateType.Low));

        File dir = folder.newFolder("snapshots");
        // Snapshot id 7 comes back in the event "snapshot true 7", and exactly one non-empty file
        // is written.
        assertEquals(QResult.OK, engine.snapshotVideo(dir.getPath(), 7, new RtcSnapshotVideoOption()));
        assertTrue(events.contains("snapshot true 7"));
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].length() > 0);
    }

    @Test
    public void stopPreviewKeepsRenderOfStartedVideoAndStopVideoDropsIt() {
        join();
        engine.setLocalVideoRender(view);
        engine.startPreview(VideoProfileType.Low, true);
        // Stopping a preview that never became video drops the local render, so the next
        // startVideo has no render and is refused.
        assertEquals(QResult.OK, engine.stopPreview());
        assertEquals(QResult.InvalidState, engine.startVideo(VideoProfileType.Low, true));

        engine.setLocalVideoRender(view);
        assertEquals(QResult.OK, engine.startVideo(VideoProfileType.Low, true));
        // Once video runs on the render, stopping the preview keeps the render and a restart
        // succeeds; only stopVideo drops it.
        assertEquals(QResult.OK, engine.stopPreview());
        assertEquals(QResult.OK, engine.startVideo(VideoProfileType.Low, true));
        assertEquals(QResult.OK, engine.stopVideo());
        assertEquals(QResult.InvalidState, engine.startVideo(VideoProfileType.Low, true));
    }

    @Test
    public void remoteVideoReachesViewUntilUnsubscribed() {
        join();
        assertEquals(QResult.OK, engine.setRemoteVideoRender(9, view));
        assertEquals(QResult.OK, engine.subscribeVideo(9, VideoProfileType.Low));
        // Low gives 320x180 at the original ratio.
        assertFrameSize(view, 320, 180);

        assertEquals(QResult.OK, engine.unsubscribeVideo(9));
        // Without a new setRemoteVideoRender no render is passed on, so no frame reaches the view
        assertEquals(QResult.OK, engine.subscribeVideo(9, VideoProfileType.Standard));
        // Still the Low size: no 640x360 Standard frame reached the view.
        assertFrameSize(view, 320, 180);
    }

    @Test
    public void localTextureFramesRunThroughTheFiltersOfTheirCamera() throws Exception {
        // Texture mode: local camera frames are GL textures, drawn through the filters of their camera
        RtcEngine.destroy();
        RtcEngineConfig textureMode = engineConfig();
        textureMode.videoEnableTexture = true;
        engine = RtcEngine.create(textureMode);
        join();
        List<String> calls = new ArrayList<>();
        // Returns input + 100, an id no camera gave, so the view's texture id shows this filter's
        // output was drawn.
        RtcVideoTextureFilter current = (textureId, width, height) -> {
            calls.add("current " + textureId + " " + width + "x" + height);
            return textureId + 100;
        };
        int[] backTexture = new int[1];
        // Records its input texture and passes it on unchanged.
        RtcVideoTextureFilter back = (textureId, width, height) -> {
            calls.add("back " + width + "x" + height);
            backTexture[0] = textureId;
            return textureId;
        };
        engine.setLocalVideoRender(view);
        assertEquals(QResult.OK, engine.startVideo(VideoProfileType.Standard, true));
        // The camera's own texture, seen before any filter is installed.
        int cameraTexture = view.textureId;
        assertEquals(QResult.OK, engine.setMediaProcessor(MediaProcessorType.VideoTexturePreprocessor, current, new RtcVideoTextureFilterConfig()));
        assertEquals(QResult.OK, engine.setDeviceBoundMediaProcessor("camera-0", MediaProcessorType.VideoTexturePreprocessor, back, new RtcVideoTextureFilterConfig()));
        // Restarting sends one frame through the filters; only the engine-wide filter runs, once,
        // because the filter bound to camera-0 does not run while the front camera is in use.
        assertEquals(QResult.OK, engine.startVideo(VideoProfileType.Standard, true));
        assertEquals(Arrays.asList("current " + cameraTexture + " 640x360"), calls);
        assertEquals(cameraTexture + 100, view.textureId);
        // The back camera's brightness filter draws first, and its filter gets the texture drawn
        VideoBrightnessParams brighter = new VideoBrightnessParams();
        brighter.enable = true;
        assertEquals(QResult.OK, engine.setDeviceBoundOption("camera-0", PanoOptionType.VideoBrightnessAdjuster, brighter));
        assertEquals(QResult.OK, engine.switchCamera());
        assertEquals(QResult.OK, engine.startVideo(VideoProfileType.Low, false));
        // After the switch only camera-0's bound filter is called, at the Low size, and the
        // engine-wide filter is not called again. The brightness step drew into a new texture, so
        // the bound filter's input differs from the camera texture and is what the view shows.
        assertEquals(Arrays.asList("current " + cameraTexture + " 640x360", "back 320x180"), calls);
        assertNotEquals(cameraTexture, backTexture[0]);
        assertEquals(backTexture[0], view.textureId);

        // Beautify and processor setters accept both set and clear calls; clearing passes a null
        // processor with a null config.
        assertEquals(QResult.OK, engine.setFaceBeautify(true));
        assertEquals(QResult.OK, engine.setFaceBeautifyIntensity(0.5f));
        RtcVideoTextureFilter filter = (textureId, width, height) -> textureId;
        assertEquals(QResult.OK, engine.setMediaProcessor(MediaProcessorType.VideoTexturePreprocessor, filter, new RtcVideoTextureFilterConfig()));
        assertEquals(QResult.OK, engine.setMediaProcessor(MediaProcessorType.VideoTexturePreprocessor, null, null));
        RtcAudioExProcessor audio = (data, samples, channels, sampleRate) -> { };
        // An audio processor is accepted with a null config.
        assertEquals(QResult.OK, engine.setMediaProcessor(MediaProcessorType.AudioCaptureExProcessor, audio, null));
        assertEquals(QResult.OK, engine.setMediaProcessor(MediaProcessorType.AudioCaptureExProcessor, null, null));
        assertEquals(QResult.OK, engine.setDeviceBoundMediaProcessor("camera-1", MediaProcessorType.VideoTexturePreprocessor, filter, new RtcVideoTextureFilterConfig()));

        FaceBeautifyParams beautify = new FaceBeautifyParams();
        beautify.enable = true;
        beautify.intensity = 0.3f;
        VideoBrightnessParams brightness = new VideoBrightnessParams();
        brightness.enable = true;
        brightness.brightness = 0.2f;
        // Each filter option paired with its own params type, applied both engine-wide and to
        // camera-0.
        Object[][] options = {
                {PanoOptionType.FaceBeautify, beautify},
                {PanoOptionType.PanoOptionBuiltinTransform, new BuiltinTransformParams()},
                {PanoOptionType.VideoQuadTransform, new QuadTransformParams()},
                {PanoOptionType.VideoBrightnessAdjuster, brightness},
        };
        for (Object[] option : options) {
            PanoOptionType type = (PanoOptionType) option[0];
            // The option name is the assertion message, so a failure tells which entry it was.
            assertEquals(type.name(), QResult.OK, engine.setOption(type, option[1]));
            assertEquals(type.name(), QResult.OK, engine.setDeviceBoundOption("camera-0", type, option[1]));
        }
        // The same params object with enable turned off is still accepted.
        brightness.enable = false;
        assertEquals(QResult.OK, engine.setOption(PanoOptionType.VideoBrightnessAdjuster, brightness));
    }

    @Test
    public void filterOptionsAndProcessorsRefuseWrongValuesAndDevices() {
        for (PanoOptionType type : new PanoOptionType[] {PanoOptionType.FaceBeautify, PanoOptionType.PanoOptionBuiltinTransform,
                PanoOptionType.VideoQuadTransform, PanoOptionType.VideoBrightnessAdjuster}) {
            // A Boolean where a params object belongs is refused for every filter option,
            // engine-wide and bound.
            assertEquals(type.name(), QResult.InvalidArgs, engine.setOption(type, true));
            assertEquals(type.name(), QResult.InvalidArgs, engine.setDeviceBoundOption("camera-0", type, true));
        }
        // Only the filter options may be bound to a device, and the device id must be given
        assertEquals(QResult.InvalidArgs, engine.setDeviceBoundOption("camera-0", PanoOptionType.ScreenOptimization, true));
        assertEquals(QResult.InvalidArgs, engine.setDeviceBoundOption("", PanoOptionType.FaceBeautify, new FaceBeautifyParams()));

        RtcVideoTextureFilter filter = (textureId, width, height) -> textureId;
        RtcVideoTextureFilterConfig config = new RtcVideoTextureFilterConfig();
        // A texture filter needs an RtcVideoTextureFilterConfig: null and a String are refused. So
        // are a texture filter given under an audio processor type and an empty device id.
        assertEquals(QResult.InvalidArgs, engine.setMediaProcessor(MediaProcessorType.VideoTexturePreprocessor, filter, null));
        assertEquals(QResult.InvalidArgs, engine.setMediaProcessor(MediaProcessorType.AudioRenderExProcessor, filter, null));
        assertEquals(QResult.InvalidArgs, engine.setDeviceBoundMediaProcessor("", MediaProcessorType.VideoTexturePreprocessor, filter, config));
        assertEquals(QResult.InvalidArgs, engine.setDeviceBoundMediaProcessor("camera-0", MediaProcessorType.VideoTexturePreprocessor, filter, "config"));
        // Audio processors cannot be bound to a device, even to clear them.
        assertEquals(QResult.InvalidArgs, engine.setDeviceBoundMediaProcessor("camera-0", MediaProcessorType.AudioCaptureExProcessor, null, null));
    }

    @Test
    public void videoDeviceManager() {
        RtcVideoDeviceManager devices = engine.getVideoDeviceManager();
        RtcDeviceInfo[] list = devices.getCaptureDeviceList();
        // Listed in camera id order, each id prefixed with camera-.
        assertEquals(2, list.length);
        assertEquals("camera-0", list[0].deviceId);
        assertEquals("camera-1", list[1].deviceId);

        // Orientation only for a listed device id; mirror correction either way
        assertEquals(QResult.OK, devices.setDeviceOrientation("camera-1", 90));
        assertEquals(QResult.InvalidArgs, devices.setDeviceOrientation("camera-5", 180));
        assertEquals(QResult.InvalidArgs, devices.setDeviceOrientation("1", 180));
        assertEquals(QResult.OK, devices.setMirrorCorrection(true));
        assertEquals(QResult.OK, devices.setMirrorCorrection(false));

        // On a device whose front camera has id 2 the list and the front preview follow it
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // Moving the front camera to platform id 2 shows that device ids follow the platform
        // camera ids.
        shadowOf(cameras).removeCamera("1");
        addCamera(cameras, "2", CameraCharacteristics.LENS_FACING_FRONT);
        list = devices.getCaptureDeviceList();
        assertEquals("camera-2 Front camera", list[1].deviceId + " " + list[1].deviceName);
        // The listed front camera id is the one the front preview binds its view to
        view.setScalingType(IVideoRender.ScalingType.SCALE_ASPECT_ADJUST);
        view.setScalingRatio(IVideoRender.ScalingRatio.SCALE_RATIO_FIT);
        // A 640x360 frame in 1080x1920 fits a 1080x607 viewport, so the centre (540, 960) lies
        // inside it.
        view.layout(0, 0, 1080, 1920);
        engine.setLocalVideoRender(view);
        engine.startPreview(VideoProfileType.Standard, true);
        // Looked up by the listed id, camera-2.
        RtcVideoDeviceManager.CameraController camera = devices.getCameraController(list[1].deviceId);
        assertTrue(camera.isCameraFocusSupported());
        assertTrue(camera.isCameraExposureSupported());
        assertEquals(QResult.OK, camera.setCameraFocusPointInPreview(540, 960));
        assertEquals(QResult.OK, camera.setCameraExposurePointInPreview(540, 960));
        try {
            // An empty id throws IllegalArgumentException instead of returning a result code.
            devices.getCameraController("");
            fail("empty camera id");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void cameraPointsMustLieInTheViewportOfAnAdjustedPreview() {
        RtcVideoDeviceManager.CameraController camera = engine.getVideoDeviceManager().getCameraController("camera-1");
        // Without a preview points are refused, and with FIT alone as well; only
        // SCALE_ASPECT_ADJUST makes them valid.
        assertEquals(QResult.InvalidState, camera.setCameraFocusPointInPreview(540, 960));
        view.setScalingRatio(IVideoRender.ScalingRatio.SCALE_RATIO_FIT);
        view.layout(0, 0, 1080, 1920);
        engine.setLocalVideoRender(view);
        engine.startPreview(VideoProfileType.Standard, true);
        assertEquals(QResult.InvalidState, camera.setCameraFocusPointInPreview(540, 960));
        assertEquals(QResult.InvalidState, camera.setCameraExposurePointInPreview(540, 960));

        // 640x360 in 1080x1920 gives a 1080x607 viewport with bands of 656 above and below
        view.setScalingType(IVideoRender.ScalingType.SCALE_ASPECT_ADJUST);
        // 1080 / 640 = 1.6875 scales 360 to 607.5, kept as 607, and (1920 - 607) / 2 = 656.5 gives
        // 656. Both edges are inclusive, 656 to 656 + 607 = 1263, and one pixel beyond either is
        // refused.
        assertFrameSize(view, 1080, 607);
        assertEquals(QResult.OK, camera.setCameraFocusPointInPreview(0, 656));
        assertEquals(QResult.OK, camera.setCameraFocusPointInPreview(1080, 1263));
        assertEquals(QResult.InvalidArgs, camera.setCameraFocusPointInPreview(540, 655));
        assertEquals(QResult.InvalidArgs, camera.setCameraFocusPointInPreview(540, 1264));
        assertEquals(QResult.InvalidArgs, camera.setCameraExposurePointInPreview(540, 655));
        assertEquals(QResult.InvalidArgs, camera.setCameraExposurePointInPreview(540, 1264));

        // 640x360 in 1080x400 gives a 711x400 viewport with bands of 184 left and right
        view.layout(0, 0, 1080, 400);
        // 400 / 360 scales 640 to about 711.1, kept as 711, and (1080 - 711) / 2 = 184.5 gives
        // 184. x therefore runs inclusively from 184 to 184 + 711 = 895.
        assertFrameSize(view, 711, 400);
        assertEquals(QResult.OK, camera.setCameraExposurePointInPreview(184, 0));
        assertEquals(QResult.OK, camera.setCameraExposurePointInPreview(895, 400));
        assertEquals(QResult.InvalidArgs, camera.setCameraExposurePointInPreview(183, 200));
        assertEquals(QResult.InvalidArgs, camera.setCameraExposurePointInPreview(896, 200));
        assertEquals(QResult.InvalidArgs, camera.setCameraFocusPointInPreview(183, 200));
        assertEquals(QResult.InvalidArgs, camera.setCameraFocusPointInPreview(896, 200));
    }
}
