/*
 * Carries Android-side engine settings: Java code fills an instance through the setters, and
 * native code reads the values back through the getters marked CalledByNative. Unset fields stay
 * null or 0, except audioAecType, which starts at 1, and enableH264HighProfile, which the instance
 * initializer sets to true.
 */
package video.pano.rtc.impl;

import android.content.Context;

import video.pano.EglBase;
import video.pano.VideoDecoderFactory;
import video.pano.VideoEncoderFactory;
import video.pano.rtc.base.annotation.CalledByNative;
import video.pano.rtc.base.annotation.Keep;

public class RtcAndroidConfig {
    /**
     * Stored exactly as passed; unlike GlobalRef.init, no conversion to the application context is
     * done here.
     */
    private Context context;
    private EglBase.Context eglSharedContext;

    private int videoHwAcceleration = 0;

    private int audioScenario = 0;
    private int audioAecType = 1;

    private VideoEncoderFactory encoderFactory;
    private VideoDecoderFactory decoderFactory;

    private boolean enableH264HighProfile;
    /**
     * Null until setUniqueID is called, so getUniqueID may hand native code null.
     */
    private String uniqueId;

    {
        // Runs before any constructor body, so every new config starts with high profile enabled
        // unless setEnableH264HighProfile(false) follows.
        enableH264HighProfile = true;
    }

    @Keep
    @CalledByNative
    public Context getContext() {
        return context;
    }

    @Keep
    @CalledByNative
    public EglBase.Context getEglSharedContext() {
        return eglSharedContext;
    }

    @Keep
    @CalledByNative
    public int getVideoHwAcceleration() {
        return videoHwAcceleration;
    }

    @Keep
    @CalledByNative
    public int getAudioScenario() {
        return audioScenario;
    }

    @Keep
    @CalledByNative
    public int getAudioAecType() {
        return audioAecType;
    }

    @Keep
    @CalledByNative
    public VideoEncoderFactory getEncoderFactory() {
        return encoderFactory;
    }

    @Keep
    @CalledByNative
    public VideoDecoderFactory getDecoderFactory() {
        return decoderFactory;
    }

    @Keep
    @CalledByNative
    public String getUniqueID() {
        return uniqueId;
    }

    /**
     * Unlike the other getters, this one carries no CalledByNative or Keep annotation.
     */
    public boolean isEnableH264HighProfile() {
        return enableH264HighProfile;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Stores the raw int without checking it; the meaning of each value is left to native code.
     */
    public void setVideoHwAcceleration(int hwAcceleration) {
        this.videoHwAcceleration = hwAcceleration;
    }

    public void setEncoderFactory(VideoEncoderFactory encoderFactory) {
        this.encoderFactory = encoderFactory;
    }

    public void setDecoderFactory(VideoDecoderFactory decoderFactory) {
        this.decoderFactory = decoderFactory;
    }

    public void setEglSharedContext(EglBase.Context eglSharedContext) {
        this.eglSharedContext = eglSharedContext;
    }

    public void setEnableH264HighProfile(boolean enableH264HighProfile) {
        this.enableH264HighProfile = enableH264HighProfile;
    }

    public void setUniqueID(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setAudioScenario(int audioScenario) {
        this.audioScenario = audioScenario;
    }

    public void setAudioAecType(int aecType){
        this.audioAecType = aecType;
    }
}
