package com.welvavia.rtc.api;

/*+
 * Channel Configuration - all settings haves default value
 */
public class RtcChannelConfig {
    /**
     * Passed as the conf argument of RtcEngine.joinChannel.
     */
    public String userName;

    public int serviceFlags = 7;

    public int attendeeId = -1;

    public boolean mode_1v1;

    public boolean subscribeAudioAll = true;
}
