/*
 * Declares video capture device operations: listing capture devices, setting per-device
 * orientation and mirror correction, and a per-device CameraController that pairs each focus or
 * exposure point setter with a support query, both in preview coordinates.
 */
package com.welvavia.rtc.api;

import com.welvavia.rtc.api.model.RtcDeviceInfo;

public interface RtcVideoDeviceManager {

    public RtcDeviceInfo[] getCaptureDeviceList();

    // set device orientation.
    public Constants.QResult setDeviceOrientation(String id, Integer rotationDegree);

    public Constants.QResult setMirrorCorrection(boolean auto);

    public static interface CameraController {

        public boolean isCameraFocusSupported();

        public Constants.QResult setCameraFocusPointInPreview(float x, float y);

        public boolean isCameraExposureSupported();

        public Constants.QResult setCameraExposurePointInPreview(float x, float y);
    }

    // for more camera controls.
    public CameraController getCameraController(String id);
}
