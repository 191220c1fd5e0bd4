/*
 * Holds the settings for joining a channel. Java code in this package fills them through
 * package-private setters, and native code reads them through the public getters marked
 * @CalledByNative, which @Keep protects from removal.
 */
package com.welvavia.rtc.impl;

import video.pano.rtc.base.annotation.CalledByNative;
import video.pano.rtc.base.annotation.Keep;

public class RtcChannelConfigImpl {
    /**
     * Any field left unset keeps its default: empty token and name, no one-to-one mode, zero flags
     * and all audio subscribed.
     */
    private String token = "";
    private boolean mode_1v1 = false;
    private int serviceFlags = 0;
    private String userName = "";
    private boolean subscribeAudioAll = true;
    /**
     * -1 is the value native code reads when no attendee id has been set.
     */
    private int attendeeId = -1;

    @Keep
    @CalledByNative
    public String getToken() {
        return token;
    }

    @Keep
    @CalledByNative
    public boolean getMode_1v1() {
        return mode_1v1;
    }

    @Keep
    @CalledByNative
    public int getServiceFlags() {
        return serviceFlags;
    }

    @Keep
    @CalledByNative
    public String getUserName() {
        return userName;
    }

    @Keep
    @CalledByNative
    public boolean getSubscribeAudioAll() {
        return subscribeAudioAll;
    }

    @Keep
    @CalledByNative
    public int getAttendeeID() {
        return attendeeId;
    }

    void setToken(String aToken) {
        token = aToken;
    }

    void setMode_1v1(boolean aMode_1v1) {
        mode_1v1 = aMode_1v1;
    }

    void setServiceFlags(int aServiceFlags) {
        serviceFlags = aServiceFlags;
    }

    void setUserName(String aUserName) {
        userName = aUserName;
    }

    void setSubscribeAudioAll(boolean aSubscribeAudioAll) {
        subscribeAudioAll = aSubscribeAudioAll;
    }

    void setAttendeeID(int aAttendeeId) {
        attendeeId = aAttendeeId;
    }
}
