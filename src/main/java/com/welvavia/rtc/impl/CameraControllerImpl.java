/*
 * Turns a touch point in the local camera preview into normalized camera coordinates and hands
 * them, with the device id, to native focus or exposure calls through the native handle. The
 * preview render is stored only after setPreviewRender receives an RtcView; until then both point
 * methods return InvalidState. The default display is taken once at construction, and its rotation
 * is read on every call to choose the axis mapping.
 */
package com.welvavia.rtc.impl;

import android.content.Context;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.welvavia.rtc.api.Constants;
import com.welvavia.rtc.api.IVideoRender;
import com.welvavia.rtc.api.RtcVideoDeviceManager;
import com.welvavia.rtc.api.RtcView;

import video.pano.VideoSink;
import video.pano.rtc.impl.GlobalRef;

public class CameraControllerImpl implements RtcVideoDeviceManager.CameraController{
    /**
     * Passed unchanged as the first argument of every native call.
     */
    private final long mNativeHandle;
    private final String mDeviceId;
    private RtcView mPreviewRender;
    private final Display mDisplay;

    CameraControllerImpl(long nativeHandle, String deviceId) {
        mNativeHandle = nativeHandle;
        mDeviceId = deviceId;
        // GlobalRef.applicationContext must already be set, or this constructor fails; rotation is
        // read later per call, so orientation changes after construction are still seen.
        mDisplay  = ((WindowManager)GlobalRef.applicationContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    /**
     * Any other sink type is ignored and leaves the previously stored render, possibly null, in
     * place.
     */
    void setPreviewRender(VideoSink localRender) {
        if (localRender instanceof RtcView) {
            mPreviewRender = (RtcView) localRender;
        }
    }

    @Override
    public boolean isCameraFocusSupported() {
        return isCameraFocusSupported(mNativeHandle, mDeviceId);
    }

    @Override
    public Constants.QResult setCameraFocusPointInPreview(float x, float y) {
        // The padding math below treats the viewport as centered in the view, which is why only
        // SCALE_ASPECT_ADJUST is accepted.
        if (mPreviewRender == null || mPreviewRender.getScalingType() != IVideoRender.ScalingType.SCALE_ASPECT_ADJUST) {
            return Constants.QResult.InvalidState;
        }
        // Example: view width 1080 with viewport 960 gives paddingW 60, so x from 60 to 1020
        // inclusive passes; an odd difference is truncated by integer division.
        int paddingW = (mPreviewRender.getWidth() - mPreviewRender.getViewPortWidth()) / 2;
        if (x < paddingW || x > paddingW + mPreviewRender.getViewPortWidth()) {
            return Constants.QResult.InvalidArgs;
        }
        int paddingH = (mPreviewRender.getHeight() - mPreviewRender.getViewPortHeight()) / 2;
        if (y < paddingH || y > paddingH + mPreviewRender.getViewPortHeight()) {
            return Constants.QResult.InvalidArgs;
        }

        // Map the view point to normalized camera coordinates for the current display rotation
        float adjustX = 0.0f;
        float adjustY = 0.0f;
        // Rotations 0 and 180 swap axes: viewport-relative y becomes X, and inverted x becomes Y.
        // Example: viewport 960x540, padding 60 and 0, touch (540, 135) gives adjustX 135/540 =
        // 0.25 and adjustY 1 - 480/960 = 0.5.
        int angle = mDisplay.getRotation();
        if (angle == Surface.ROTATION_0 || angle == Surface.ROTATION_180) {
            adjustX = (y - paddingH) * 1.0f / (mPreviewRender.getViewPortHeight());
            adjustY = 1.0f - (x - paddingW) * 1.0f / (mPreviewRender.getViewPortWidth());
        }
        else if (angle  == Surface.ROTATION_90) {
            adjustX = (x - paddingW) * 1.0f / (mPreviewRender.getViewPortWidth());
            adjustY = (y - paddingH) * 1.0f / (mPreviewRender.getViewPortHeight());
        }
        else if (angle  == Surface.ROTATION_270) {
            adjustX = 1.0f - (x - paddingW) * 1.f / (mPreviewRender.getViewPortWidth());
            adjustY = 1.0f - (y - paddingH) * 1.0f / (mPreviewRender.getViewPortHeight());
        }

        // Mirroring flips only X, after the rotation mapping, so a mirrored 0.25 is sent as 0.75.
        if (mPreviewRender.getMirror()) {
            adjustX = 1.0f - adjustX;
        }
        // The native int result is converted through QResult.valueOf.
        return Constants.QResult.valueOf(setCameraFocusPointInPreview(mNativeHandle, adjustX, adjustY, mDeviceId));
    }

    @Override
    public boolean isCameraExposureSupported() {
        return isCameraExposureSupported(mNativeHandle, mDeviceId);
    }

    @Override
    public Constants.QResult setCameraExposurePointInPreview(float x, float y) {
        // Same validation and rotation mapping as the focus method, differing only in the native
        // call; a change to one mapping needs the same change in the other to keep focus and
        // exposure points aligned.
        if (mPreviewRender == null || mPreviewRender.getScalingType() != IVideoRender.ScalingType.SCALE_ASPECT_ADJUST) {
            return Constants.QResult.InvalidState;
        }
        int paddingW = (mPreviewRender.getWidth() - mPreviewRender.getViewPortWidth()) / 2;
        if (x < paddingW || x > paddingW + mPreviewRender.getViewPortWidth()) {
            return Constants.QResult.InvalidArgs;
        }
        int paddingH = (mPreviewRender.getHeight() - mPreviewRender.getViewPortHeight()) / 2;
        if (y < paddingH || y > paddingH + mPreviewRender.getViewPortHeight()) {
            return Constants.QResult.InvalidArgs;
        }

        // Map the view point to normalized camera coordinates for the current display rotation
        float adjustX = 0.0f;
        float adjustY = 0.0f;
        int angle = mDisplay.getRotation();
        if (angle == Surface.ROTATION_0 || angle == Surface.ROTATION_180) {
            adjustX = (y - paddingH) * 1.0f / (mPreviewRender.getViewPortHeight());
            adjustY = 1.0f - (x - paddingW) * 1.0f / (mPreviewRender.getViewPortWidth());
        }
        else if (angle  == Surface.ROTATION_90) {
            adjustX = (x - paddingW) * 1.0f / (mPreviewRender.getViewPortWidth());
            adjustY = (y - paddingH) * 1.0f / (mPreviewRender.getViewPortHeight());
        }
        else if (angle  == Surface.ROTATION_270) {
            adjustX = 1.0f - (x - paddingW) * 1.f / (mPreviewRender.getViewPortWidth());
            adjustY = 1.0f - (y - paddingH) * 1.0f / (mPreviewRender.getViewPortHeight());
        }

        if (mPreviewRender.getMirror()) {
            adjustX = 1.0f - adjustX;
        }
        return Constants.QResult.valueOf(setCameraExposurePointInPreview(mNativeHandle, adjustX, adjustY, mDeviceId));
    }

    private native boolean isCameraFocusSupported(long nativeHandle, String deviceId);
    private native int setCameraFocusPointInPreview(long nativeHandle, float x, float y, String deviceId);
    private native boolean isCameraExposureSupported(long nativeHandle, String deviceId);
    private native int setCameraExposurePointInPreview(long nativeHandle, float x, float y, String deviceId);
}
