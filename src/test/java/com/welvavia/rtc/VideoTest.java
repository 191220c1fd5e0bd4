package com.welvavia.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.welvavia.rtc.api.Constants.MediaProcessorType;
import com.welvavia.rtc.api.Constants.PanoOptionType;
import com.welvavia.rtc.api.Constants.QResult;
import com.welvavia.rtc.api.Constants.VideoFrameRateType;
import com.welvavia.rtc.api.Constants.VideoProfileType;
import com.welvavia.rtc.api.IVideoRender;
import com.welvavia.rtc.api.RtcAudioExProcessor;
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

import video.pano.CustomizedOrientation;

/** Jobs 4, 5, 11 and 13: local and remote video, filters and processors, the video device manager. */
public class VideoTest extends EngineTestBase {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private RtcView view;

    @Before
    public void addCamerasAndView() {
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        addCamera(cameras, "0", CameraCharacteristics.LENS_FACING_BACK);
        addCamera(cameras, "1", CameraCharacteristics.LENS_FACING_FRONT);
        view = new RtcView(app);
        // At the original ratio the viewport is the size of the last frame
        view.setScalingRatio(IVideoRender.ScalingRatio.SCALE_RATIO_ORIGINAL);
    }

    private static void addCamera(CameraManager cameras, String id, int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(cameras).addCamera(id, characteristics);
    }

    private static void assertFrameSize(RtcView view, int width, int height) {
        assertEquals(width + "x" + height, view.getViewPortWidth() + "x" + view.getViewPortHeight());
    }

    @Test
    public void localVideoReachesViewAndFollowsCamera() throws Exception {
        assertEquals(QResult.InvalidState, engine.startVideo(VideoProfileType.Standard, true));
        assertEquals(QResult.OK, engine.setLocalVideoRender(view));
        assertEquals(QResult.OK, engine.startPreview(VideoProfileType.Low, true));
        assertFrameSize(view, 320, 180);

        assertEquals(QResult.OK, join());
        assertEquals(QResult.OK, engine.startVideo(VideoProfileType.Standard, true));
        assertTrue(events.contains("video OK"));
        assertFrameSize(view, 640, 360);
        assertFalse(view.getMirror());
        RtcVideoConfig config = new RtcVideoConfig();
        config.sourceMirror = true;
        assertEquals(QResult.OK, engine.startVideo(true, config));
        assertFrameSize(view, 1280, 720);
        assertTrue(view.getMirror());

        RtcVideoDeviceManager devices = engine.getVideoDeviceManager();
        assertTrue(devices.getCameraController("camera-1").isCameraFocusSupported());
        assertEquals(QResult.OK, engine.switchCamera());
        assertTrue(devices.getCameraController("camera-0").isCameraFocusSupported());
        assertFalse(devices.getCameraController("camera-1").isCameraFocusSupported());

        assertEquals(QResult.OK, engine.muteVideo());
        assertEquals(QResult.OK, engine.unmuteVideo());
        assertEquals(QResult.OK, engine.setVideoFrameRate(VideoFrameRateType.Low));

        File dir = folder.newFolder("snapshots");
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
        assertEquals(QResult.OK, engine.stopPreview());
        assertEquals(QResult.InvalidState, engine.startVideo(VideoProfileType.Low, true));

        engine.setLocalVideoRender(view);
        assertEquals(QResult.OK, engine.startVideo(VideoProfileType.Low, true));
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
        assertFrameSize(view, 320, 180);

        assertEquals(QResult.OK, engine.unsubscribeVideo(9));
        // Without a new setRemoteVideoRender no render is passed on, so no frame reaches the view
        assertEquals(QResult.OK, engine.subscribeVideo(9, VideoProfileType.Standard));
        assertFrameSize(view, 320, 180);
    }

    @Test
    public void faceBeautifyFiltersAndProcessors() {
        assertEquals(QResult.OK, engine.setFaceBeautify(true));
        assertEquals(QResult.OK, engine.setFaceBeautifyIntensity(0.5f));
        RtcVideoTextureFilter filter = (textureId, width, height) -> textureId;
        assertEquals(QResult.OK, engine.setMediaProcessor(MediaProcessorType.VideoTexturePreprocessor, filter, new RtcVideoTextureFilterConfig()));
        assertEquals(QResult.OK, engine.setMediaProcessor(MediaProcessorType.VideoTexturePreprocessor, null, null));
        RtcAudioExProcessor audio = (data, samples, channels, sampleRate) -> { };
        assertEquals(QResult.OK, engine.setMediaProcessor(MediaProcessorType.AudioCaptureExProcessor, audio, null));
        assertEquals(QResult.OK, engine.setMediaProcessor(MediaProcessorType.AudioCaptureExProcessor, null, null));
        assertEquals(QResult.OK, engine.setDeviceBoundMediaProcessor("camera-1", MediaProcessorType.VideoTexturePreprocessor, filter, new RtcVideoTextureFilterConfig()));

        FaceBeautifyParams beautify = new FaceBeautifyParams();
        beautify.enable = true;
        beautify.intensity = 0.3f;
        VideoBrightnessParams brightness = new VideoBrightnessParams();
        brightness.enable = true;
        brightness.brightness = 0.2f;
        Object[][] options = {
                {PanoOptionType.FaceBeautify, beautify},
                {PanoOptionType.PanoOptionBuiltinTransform, new BuiltinTransformParams()},
                {PanoOptionType.VideoQuadTransform, new QuadTransformParams()},
                {PanoOptionType.VideoBrightnessAdjuster, brightness},
        };
        for (Object[] option : options) {
            PanoOptionType type = (PanoOptionType) option[0];
            assertEquals(type.name(), QResult.OK, engine.setOption(type, option[1]));
            assertEquals(type.name(), QResult.OK, engine.setDeviceBoundOption("camera-0", type, option[1]));
        }
        brightness.enable = false;
        assertEquals(QResult.OK, engine.setOption(PanoOptionType.VideoBrightnessAdjuster, brightness));
    }

    @Test
    public void filterOptionsAndProcessorsRefuseWrongValuesAndDevices() {
        for (PanoOptionType type : new PanoOptionType[] {PanoOptionType.FaceBeautify, PanoOptionType.PanoOptionBuiltinTransform,
                PanoOptionType.VideoQuadTransform, PanoOptionType.VideoBrightnessAdjuster}) {
            assertEquals(type.name(), QResult.InvalidArgs, engine.setOption(type, true));
            assertEquals(type.name(), QResult.InvalidArgs, engine.setDeviceBoundOption("camera-0", type, true));
        }
        // Only the filter options may be bound to a device, and the device id must be given
        assertEquals(QResult.InvalidArgs, engine.setDeviceBoundOption("camera-0", PanoOptionType.ScreenOptimization, true));
        assertEquals(QResult.InvalidArgs, engine.setDeviceBoundOption("", PanoOptionType.FaceBeautify, new FaceBeautifyParams()));

        RtcVideoTextureFilter filter = (textureId, width, height) -> textureId;
        RtcVideoTextureFilterConfig config = new RtcVideoTextureFilterConfig();
        assertEquals(QResult.InvalidArgs, engine.setMediaProcessor(MediaProcessorType.VideoTexturePreprocessor, filter, null));
        assertEquals(QResult.InvalidArgs, engine.setMediaProcessor(MediaProcessorType.AudioRenderExProcessor, filter, null));
        assertEquals(QResult.InvalidArgs, engine.setDeviceBoundMediaProcessor("", MediaProcessorType.VideoTexturePreprocessor, filter, config));
        assertEquals(QResult.InvalidArgs, engine.setDeviceBoundMediaProcessor("camera-0", MediaProcessorType.VideoTexturePreprocessor, filter, "config"));
        assertEquals(QResult.InvalidArgs, engine.setDeviceBoundMediaProcessor("camera-0", MediaProcessorType.AudioCaptureExProcessor, null, null));
    }

    @Test
    public void videoDeviceManager() {
        RtcVideoDeviceManager devices = engine.getVideoDeviceManager();
        RtcDeviceInfo[] list = devices.getCaptureDeviceList();
        assertEquals(2, list.length);
        assertEquals("camera-0", list[0].deviceId);
        assertEquals("camera-1", list[1].deviceId);

        assertEquals(QResult.OK, devices.setDeviceOrientation("camera-1", 90));
        assertEquals(Integer.valueOf(90), CustomizedOrientation.getDeviceOrientation(1));
        assertEquals(QResult.InvalidArgs, devices.setDeviceOrientation("camera-5", 180));
        assertEquals(QResult.InvalidArgs, devices.setDeviceOrientation("1", 180));
        assertEquals(Integer.valueOf(90), CustomizedOrientation.getDeviceOrientation(1));
        assertEquals(QResult.OK, devices.setMirrorCorrection(true));
        assertTrue(CustomizedOrientation.isMirrorCorrection());
        assertEquals(QResult.OK, devices.setMirrorCorrection(false));
        assertFalse(CustomizedOrientation.isMirrorCorrection());

        // On a device whose front camera has id 2 the list and the front preview follow it
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).removeCamera("1");
        addCamera(cameras, "2", CameraCharacteristics.LENS_FACING_FRONT);
        list = devices.getCaptureDeviceList();
        assertEquals("camera-2 Front camera", list[1].deviceId + " " + list[1].deviceName);
        // The listed front camera id is the one the front preview binds its view to
        view.setScalingType(IVideoRender.ScalingType.SCALE_ASPECT_ADJUST);
        view.setScalingRatio(IVideoRender.ScalingRatio.SCALE_RATIO_FIT);
        view.layout(0, 0, 1080, 1920);
        engine.setLocalVideoRender(view);
        engine.startPreview(VideoProfileType.Standard, true);
        RtcVideoDeviceManager.CameraController camera = devices.getCameraController(list[1].deviceId);
        assertTrue(camera.isCameraFocusSupported());
        assertTrue(camera.isCameraExposureSupported());
        assertEquals(QResult.OK, camera.setCameraFocusPointInPreview(540, 960));
        assertEquals(QResult.OK, camera.setCameraExposurePointInPreview(540, 960));
        try {
            devices.getCameraController("");
            fail("empty camera id");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void cameraPointsMustLieInTheViewportOfAnAdjustedPreview() {
        RtcVideoDeviceManager.CameraController camera = engine.getVideoDeviceManager().getCameraController("camera-1");
        assertEquals(QResult.InvalidState, camera.setCameraFocusPointInPreview(540, 960));
        view.setScalingRatio(IVideoRender.ScalingRatio.SCALE_RATIO_FIT);
        view.layout(0, 0, 1080, 1920);
        engine.setLocalVideoRender(view);
        engine.startPreview(VideoProfileType.Standard, true);
        assertEquals(QResult.InvalidState, camera.setCameraFocusPointInPreview(540, 960));
        assertEquals(QResult.InvalidState, camera.setCameraExposurePointInPreview(540, 960));

        // 640x360 in 1080x1920 gives a 1080x607 viewport with bands of 656 above and below
        view.setScalingType(IVideoRender.ScalingType.SCALE_ASPECT_ADJUST);
        assertFrameSize(view, 1080, 607);
        assertEquals(QResult.OK, camera.setCameraFocusPointInPreview(0, 656));
        assertEquals(QResult.OK, camera.setCameraFocusPointInPreview(1080, 1263));
        assertEquals(QResult.InvalidArgs, camera.setCameraFocusPointInPreview(540, 655));
        assertEquals(QResult.InvalidArgs, camera.setCameraFocusPointInPreview(540, 1264));
        assertEquals(QResult.InvalidArgs, camera.setCameraExposurePointInPreview(540, 655));
        assertEquals(QResult.InvalidArgs, camera.setCameraExposurePointInPreview(540, 1264));

        // 640x360 in 1080x400 gives a 711x400 viewport with bands of 184 left and right
        view.layout(0, 0, 1080, 400);
        assertFrameSize(view, 711, 400);
        assertEquals(QResult.OK, camera.setCameraExposurePointInPreview(184, 0));
        assertEquals(QResult.OK, camera.setCameraExposurePointInPreview(895, 400));
        assertEquals(QResult.InvalidArgs, camera.setCameraExposurePointInPreview(183, 200));
        assertEquals(QResult.InvalidArgs, camera.setCameraExposurePointInPreview(896, 200));
        assertEquals(QResult.InvalidArgs, camera.setCameraFocusPointInPreview(183, 200));
        assertEquals(QResult.InvalidArgs, camera.setCameraFocusPointInPreview(896, 200));
    }
}
