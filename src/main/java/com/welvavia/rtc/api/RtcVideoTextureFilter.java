package com.welvavia.rtc.api;

/**
 * A texture filter the app implements and sets with RtcEngine.setMediaProcessor
 * (MediaProcessorType.VideoTexturePreprocessor) or setDeviceBoundMediaProcessor.
 */
public interface RtcVideoTextureFilter {
    /**
     * Called by the engine for each local camera frame held as a GL texture.
     *
     * @return the texture that carries the processed frame, or textureId to keep it unchanged
     */
    int onProcessTexture(int textureId, int width, int height);
}
