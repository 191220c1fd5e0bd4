/*
 * A network manager with no state of its own; its one helper turns a native quality number into
 * the QualityRating enum.
 */
package com.welvavia.rtc.impl;

import com.welvavia.rtc.api.Constants;
import com.welvavia.rtc.api.RtcNetworkManager;

/**
 * Network manager; network quality itself reaches the app through RtcEngineCallback.
 */
public class RtcNetworkMgrImpl implements RtcNetworkManager {
    RtcNetworkMgrImpl(long nativeHandle) {
    }

    /**
     * Makes one linear pass over all ratings comparing getValue. If two ratings shared a value,
     * the first one declared would win.
     */
    static Constants.QualityRating ToQualityRating(int quality) {
        // Unknown values fall back to Unknown.
        Constants.QualityRating result = Constants.QualityRating.Unknown;
        for (Constants.QualityRating val : Constants.QualityRating.values()) {
            if (val.getValue() == quality) {
                result = val;
                break;
            }
        }
        return result;
    }
}
