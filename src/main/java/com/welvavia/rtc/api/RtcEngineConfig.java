/*
 * Plain holder of engine settings: the app fills the public fields and hands the object to
 * RtcEngine.create, and any field it leaves alone keeps the default set below.
 */
package com.welvavia.rtc.api;

import android.content.Context;

/**
 * Engine settings passed to RtcEngine.create. context must be set, or create returns null.
 */
public class RtcEngineConfig {
    public Context context;

    /**
     * appId and server start null, and nothing in this class checks them.
     */
    public String appId;

    public String server;

    /** Receives the engine events; may stay null. */
    public RtcEngineCallback callback;

    public Constants.AudioAecType audioAecType = Constants.AudioAecType.Default;

    public int audioScenario = 0;

    public Constants.VideoHwAccelerationType videoHwAcceleration = Constants.VideoHwAccelerationType.None;

    /** true uses hardware encoding and decoding (Both), whatever videoHwAcceleration says. */
    public boolean videoCodecHwAcceleration;

    /** true lets video frames stay GL textures, sharing one EGL context. */
    public boolean videoEnableTexture;

    public RtcEngineConfig() {
        super();
    }
}
