package com.welvavia.rtc.api;

/**
 * Channel message service, obtained from RtcEngine.getMessageService.
 */
public interface RtcMessageService {
}
