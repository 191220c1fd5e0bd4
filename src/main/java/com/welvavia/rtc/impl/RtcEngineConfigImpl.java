/*
 * Holds the settings the native engine reads when it initialises. Code in this package fills the
 * fields through the package-private setters, and native code reads them back through the kept
 * getters, so those getters must keep their names and signatures. Every field starts with a value,
 * so a getter returns null only if a setter stored null.
 */
package com.welvavia.rtc.impl;

import video.pano.rtc.base.annotation.CalledByNative;
import video.pano.rtc.base.annotation.Keep;

/**
 * The engine settings handed to native initRtcEngine, which reads them through the getters below.
 * The setters are package-private, so only this package fills it.
 */
public class RtcEngineConfigImpl {
    /**
     * AEC choice as the native engine numbers it (not the numbers of Constants.AudioAecType).
     */
    public enum RTCAudioAecType {
        /**
         * The numbers in parentheses are what native code receives through getValue; the enum's
         * declaration order is never read.
         */
        kAudioAecDefault(0),
        kAudioAecOff(1),
        kAudioAecSoftware(2);

        private final int mValue;

        RTCAudioAecType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    private String mAppId = "";
    private String mServerURI = "";
    private int mVideoHwAcceleration = 0;
    /**
     * Stored as the plain int, so getAudioAecType hands native code the number, not the enum
     * constant.
     */
    private int mAudioAecType = RTCAudioAecType.kAudioAecDefault.getValue();
    private int mAudioScenario = 0;

    @Keep
    @CalledByNative
    public String getAppId() {
        return mAppId;
    }

    @Keep
    @CalledByNative
    public String getServerURI() {
        return mServerURI;
    }

    @Keep
    @CalledByNative
    public int getVideoHwAcceleration() {
        return mVideoHwAcceleration;
    }

    @Keep
    @CalledByNative
    public int getAudioAecType() {
        return mAudioAecType;
    }

    @Keep
    @CalledByNative
    public int getAudioScenario() {
        return mAudioScenario;
    }

    void setAppId(String appId) {
        mAppId = appId;
    }

    void setServerURI(String serverURI) {
        mServerURI = serverURI;
    }

    void setVideoHwAcceleration(int videoHwAcceleration) {
        mVideoHwAcceleration = videoHwAcceleration;
    }

    void setAudioAecType(int audioAecType) {
        mAudioAecType = audioAecType;
    }

    void setAudioScenario(int audioScenario) {
        mAudioScenario = audioScenario;
    }
}
