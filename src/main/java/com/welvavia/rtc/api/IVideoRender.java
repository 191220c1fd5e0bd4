/*
 * Adds scaling and mirror settings, each as a setter and getter pair, to the VideoSink that
 * receives frames.
 */
package com.welvavia.rtc.api;

import video.pano.VideoSink;

/**
 * A video sink the engine can draw into, with the scaling and mirror settings it applies.
 */
public interface IVideoRender extends VideoSink {
    /**
     * How a frame is placed in the view. SCALE_ASPECT_ADJUST keeps the aspect ratio and centres
     * the frame; FIT and FILL use the whole view.
     */
    enum ScalingType {
        SCALE_ASPECT_FIT,
        SCALE_ASPECT_FILL,
        SCALE_ASPECT_ADJUST
    }

    /**
     * SCALE_RATIO_FIT sizes the frame by the scaling type; SCALE_RATIO_ORIGINAL shows one frame
     * pixel per view pixel.
     */
    enum ScalingRatio {
        SCALE_RATIO_FIT,
        SCALE_RATIO_ORIGINAL
    }

    /**
     * Takes one of the three placement modes above; ScalingRatio has no setter in this interface.
     */
    void setScalingType(ScalingType scalingType);

    ScalingType getScalingType();

    void setMirror(boolean mirror);

    boolean getMirror();
}
