/*
 * Interface with a single enable flag that is set and read back through the two methods below.
 */
package com.welvavia.rtc.api;

/**
 * External audio player, obtained from RtcEngine.getExternalAudioPlayer. The engine reads the
 * enable status when it joins a channel: while enabled, it leaves the audio mode unchanged.
 */
public interface RtcExternalAudioPlayer {
    Constants.QResult setEnableStatus(boolean enable);

    boolean getEnableStatus();
}
