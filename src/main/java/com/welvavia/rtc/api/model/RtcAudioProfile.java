package com.welvavia.rtc.api.model;

import com.welvavia.rtc.api.Constants;

public class RtcAudioProfile {

    public Constants.PanoAudioSampleRate sampleRate; ///< audio sample rate. default is 48KHz
    public Constants.PanoAudioChannel channel; ///<audio channel count
    public int encodeBitrate; //bit per second.

    /**
     * Defaults to 48 kHz mono at 64000 bits per second, that is 64 kbps.
     */
    public RtcAudioProfile() {
        super();
        sampleRate = Constants.PanoAudioSampleRate.AudioSampleRate48KHz;
        channel = Constants.PanoAudioChannel.Mono;
        encodeBitrate = 64000;
    }
}
