/*
 * Two snapshot options: the image format, and whether to flip the picture left-right.
 */
package com.welvavia.rtc.api;

/**
 * Options of RtcEngine.snapshotVideo. Defaults: JPEG, not mirrored.
 */
public class RtcSnapshotVideoOption {
    public Constants.SnapshotVideoFormat format = Constants.SnapshotVideoFormat.JPEG;

    public boolean mirror;
}
