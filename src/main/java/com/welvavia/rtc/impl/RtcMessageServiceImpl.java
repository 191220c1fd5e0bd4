/*
 * Implements the message service with no state of its own: the constructor ignores the native
 * handle it receives.
 */
package com.welvavia.rtc.impl;

import com.welvavia.rtc.api.RtcMessageService;

/**
 * Channel message service.
 */
public class RtcMessageServiceImpl implements RtcMessageService {
    RtcMessageServiceImpl(long nativeHandle) {
    }
}
