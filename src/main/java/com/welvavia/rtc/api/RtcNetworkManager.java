package com.welvavia.rtc.api;

/**
 * Network manager, obtained from RtcEngine.getNetworkManager; network quality reaches the app
 * through RtcEngineCallback.onNetworkQuality.
 */
public interface RtcNetworkManager {
}
