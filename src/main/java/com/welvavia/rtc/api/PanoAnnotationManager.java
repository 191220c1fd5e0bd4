package com.welvavia.rtc.api;

/**
 * Annotations, obtained from RtcEngine.getAnnotationMgr (null without whiteboard support).
 */
public interface PanoAnnotationManager {
    /** The annotation with this id; calls on it act on that annotation. */
    PanoAnnotation getAnnotation(String annoId);
}
