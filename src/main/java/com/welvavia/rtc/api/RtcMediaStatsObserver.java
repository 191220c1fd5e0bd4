/*
 * Callback interface where the app overrides only the reports it needs, since each method has an
 * empty default body. Each call carries one filled stats holder. Camera and screen reports arrive
 * through separate methods that share the send and receive holder types.
 */
package com.welvavia.rtc.api;

import com.welvavia.rtc.api.model.stats.RtcAudioRecvStats;
import com.welvavia.rtc.api.model.stats.RtcAudioSendStats;
import com.welvavia.rtc.api.model.stats.RtcSystemStats;
import com.welvavia.rtc.api.model.stats.RtcVideoBweStats;
import com.welvavia.rtc.api.model.stats.RtcVideoRecvStats;
import com.welvavia.rtc.api.model.stats.RtcVideoSendStats;

/**
 * Media statistics, set through RtcEngine.setMediaStatsObserver. Every method is a no-op by
 * default. Screen stats reuse the video stats classes without a stream id.
 */
public interface RtcMediaStatsObserver {
    default void onVideoSendStats(RtcVideoSendStats stats) {}

    default void onVideoRecvStats(RtcVideoRecvStats stats) {}

    default void onAudioSendStats(RtcAudioSendStats stats) {}

    default void onAudioRecvStats(RtcAudioRecvStats stats) {}

    default void onScreenSendStats(RtcVideoSendStats stats) {}

    default void onScreenRecvStats(RtcVideoRecvStats stats) {}

    /**
     * Bandwidth estimation for video as a whole; its holder carries no user or stream id.
     */
    default void onVideoBweStats(RtcVideoBweStats stats) {}

    default void onSystemStats(RtcSystemStats stats) {}
}
