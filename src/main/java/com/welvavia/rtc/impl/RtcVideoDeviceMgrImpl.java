/*
 * Manages video capture devices: the device list comes from native code, while orientation and
 * mirror settings go to static CustomizedOrientation state. Camera controllers are created lazily,
 * one per camera id, and cached in a map until releaseDeviceManager clears it. setPreviewRender
 * goes through the same cache, so the preview sink lands on the controller that
 * getCameraController returns.
 */
package com.welvavia.rtc.impl;

import android.text.TextUtils;

import com.welvavia.rtc.api.Constants;
import com.welvavia.rtc.api.RtcVideoDeviceManager;
import com.welvavia.rtc.api.model.RtcDeviceInfo;

import java.util.HashMap;

import video.pano.CustomizedOrientation;
import video.pano.VideoSink;

public class RtcVideoDeviceMgrImpl implements RtcVideoDeviceManager {
    private final long mNativeHandle;
    private final HashMap<String, CameraControllerImpl> mCameraControllerMap = new HashMap<>();

    RtcVideoDeviceMgrImpl(long nativeHandle) {
        mNativeHandle = nativeHandle;
    }

    @Override
    public RtcDeviceInfo[] getCaptureDeviceList() {
        return getCaptureDeviceList(mNativeHandle);
    }

    @Override
    public Constants.QResult setDeviceOrientation(String deviceId, Integer rotationDegree) {
        // The device id is mapped to a camera id that must pass verification and parse as an
        // integer; either failure returns InvalidArgs without touching orientation.
        String cameraId = RtcVideoStreamMgrImpl.getCameraId(deviceId);
        if (!RtcVideoStreamMgrImpl.verifyCameraId(cameraId)) {
            return Constants.QResult.InvalidArgs;
        }
        int cameraIndex = -1;
        try {
            cameraIndex = Integer.parseInt(cameraId);
        } catch (NumberFormatException e) {
            return Constants.QResult.InvalidArgs;
        }
        return setDeviceOrientation(cameraIndex, rotationDegree);
    }

    /**
     * Always returns OK; the rotation, including null, is passed through unchecked.
     */
    public Constants.QResult setDeviceOrientation(int cameraIndex, Integer rotationDegree) {
        CustomizedOrientation.setDeviceOrientation(cameraIndex, rotationDegree);
        return Constants.QResult.OK;
    }

    @Override
    public Constants.QResult setMirrorCorrection(boolean on) {
        CustomizedOrientation.setMirrorCorrection(on);
        return Constants.QResult.OK;
    }

    @Override
    public RtcVideoDeviceManager.CameraController getCameraController(String cameraId) {
        if (TextUtils.isEmpty(cameraId)) {
            throw new IllegalArgumentException("Camera deviceId should not be null!");
        }
        // The same id yields the same controller instance until releaseDeviceManager runs.
        CameraControllerImpl cameraController = mCameraControllerMap.get(cameraId);
        if (cameraController == null) {
            cameraController = new CameraControllerImpl(mNativeHandle, cameraId);
            mCameraControllerMap.put(cameraId, cameraController);
        }
        return cameraController;
    }

    void releaseDeviceManager() {
        // Drops the cached controllers, so later getCameraController calls build new ones for the
        // same ids.
        mCameraControllerMap.clear();
    }

    void setPreviewRender(String cameraId, VideoSink videoSink) {
        // An empty cameraId throws IllegalArgumentException here through getCameraController.
        CameraControllerImpl cameraController = (CameraControllerImpl) getCameraController(cameraId);
        cameraController.setPreviewRender(videoSink);
    }

    private native RtcDeviceInfo[] getCaptureDeviceList(long nativeHandle);
}
