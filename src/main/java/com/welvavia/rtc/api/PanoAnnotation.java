/*
 * Controls one annotation layer drawn on a Surface the caller supplies: open attaches it,
 * updateViewSize reports the surface size, the drawing calls set tool and style, and close ends
 * it. Every call returns a QResult at once, while role changes and snapshots also report through
 * the Callback registered with setCallback.
 */
package com.welvavia.rtc.api;

import android.view.Surface;

/**
 * One annotation, obtained from PanoAnnotationManager.getAnnotation. The drawing calls work like
 * their RtcWhiteboard counterparts.
 */
public interface PanoAnnotation {
    /**
     * Events of this annotation.
     */
    interface Callback {
        /** The role set with setRoleType is in effect. */
        void onAnnoRoleChanged(Constants.WBRoleType role);

        /** Answers snapshot; result OK means filePath holds the image. */
        void onSnapshotComplete(Constants.QResult result, String filePath);
    }

    /** Starts drawing the annotation on surface. */
    Constants.QResult open(Surface surface);

    /**
     * Besides the returned result, the change is reported through Callback.onAnnoRoleChanged.
     */
    Constants.QResult setRoleType(Constants.WBRoleType role);

    /** Tells the annotation the size of its surface in pixels. */
    Constants.QResult updateViewSize(int width, int height);

    Constants.QResult close();

    Constants.QResult stop();

    Constants.QResult setVisible(boolean visible);

    Constants.QResult setToolType(Constants.WBToolType type);

    Constants.WBToolType getToolType();

    Constants.QResult setLineWidth(int width);

    /** Line color, each component from 0 to 1. */
    Constants.QResult setColor(float red, float green, float blue, float alpha);

    Constants.QResult setFillType(Constants.WBFillType type);

    Constants.QResult setFillColor(float red, float green, float blue, float alpha);

    Constants.QResult setFontStyle(Constants.WBFontStyle style);

    Constants.QResult setFontSize(int size);

    Constants.QResult clearContents();

    Constants.QResult clearUserContents(long userId);

    Constants.QResult undo();

    Constants.QResult redo();

    /** Saves an image of the annotation to filePath; the result arrives in Callback.onSnapshotComplete. */
    Constants.QResult snapshot(String filePath);

    /** Aspect size of the annotated content. */
    Constants.QResult setAspectSize(int width, int height);

    Constants.QResult setScalingMode(Constants.WBImageScalingMode mode);

    Constants.QResult enableLocalRender(boolean enable);

    /**
     * Receiver of onAnnoRoleChanged and onSnapshotComplete; register it before snapshot or
     * setRoleType so their answers have somewhere to go.
     */
    Constants.QResult setCallback(Callback callback);
}
