package com.welvavia.rtc.api;

import java.nio.ByteBuffer;

import video.pano.rtc.base.annotation.CalledByNative;

/**
 * An audio processor the app implements and sets with RtcEngine.setMediaProcessor, for the
 * captured audio (AudioCaptureExProcessor, AudioCaptureExEffectProcessor) or the played audio
 * (AudioRenderExProcessor).
 */
public interface RtcAudioExProcessor {
    /**
     * Called by the engine for each audio frame: samples per channel, channel count and sample
     * rate in Hz. The processor may change data in place.
     */
    @CalledByNative
    void onAudioFrame(ByteBuffer data, int samples, int channels, int sampleRate);
}
