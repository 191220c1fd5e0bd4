/*
 * Pairs an id with a readable name; native code creates each instance through the annotated
 * constructor.
 */
package com.welvavia.rtc.api.model;

import video.pano.rtc.base.annotation.CalledByNative;

/**
 * A video capture device from RtcVideoDeviceManager.getCaptureDeviceList.
 */
public class RtcDeviceInfo {
    public String deviceId;

    public String deviceName;

    @CalledByNative
    public RtcDeviceInfo(String deviceId, String deviceName) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
    }
}
