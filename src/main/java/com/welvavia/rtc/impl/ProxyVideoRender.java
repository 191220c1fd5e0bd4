/*
 * Level of indirection between native frame delivery and whichever render the app attaches: native
 * code keeps this one sink while setTarget swaps the destination. The target is volatile, and each
 * method copies it once into a local, so a swap during a call only affects the next call.
 */
package com.welvavia.rtc.impl;

import com.welvavia.rtc.api.IVideoRender;

import video.pano.VideoFrame;
import video.pano.VideoSink;

/**
 * The sink native code draws into. It forwards every frame to a target render that can be swapped
 * at any time; frames are dropped while no target is set.
 */
public class ProxyVideoRender implements VideoSink {
    private volatile IVideoRender mTarget;

    ProxyVideoRender() {
    }

    /**
     * A null render clears the target.
     */
    public void setTarget(IVideoRender render) {
        mTarget = render;
    }

    /**
     * Returns the current render as a VideoSink, or null while none is set.
     */
    public VideoSink getTarget() {
        return mTarget;
    }

    public void setScalingType(IVideoRender.ScalingType scalingType) {
        IVideoRender target = mTarget;
        if (target != null) {
            target.setScalingType(scalingType);
        }
    }

    /**
     * Sets the mirror of the video source on the current target.
     */
    public void setDeviceMirror(boolean mirror) {
        IVideoRender target = mTarget;
        if (target != null) {
            target.setMirror(mirror);
        }
    }

    @Override
    public void onFrame(VideoFrame frame) {
        IVideoRender target = mTarget;
        if (target != null) {
            target.onFrame(frame);
        }
    }
}
