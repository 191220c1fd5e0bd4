/*
 * Off by default until enable is set.
 */
package com.welvavia.rtc.api.model;

/**
 * Value of PanoOptionType.VideoQuadTransform: maps the camera video onto a quadrilateral.
 * points holds x, y of the top-left, top-right, bottom-right and bottom-left corners, as fractions
 * of the frame (0 to 1); the default is the whole frame.
 */
public class QuadTransformParams {
    public boolean enable;

    /**
     * Eight floats in four x, y pairs; the default pairs trace the frame's corners clockwise from
     * the top-left.
     */
    public float[] points = {0f, 0f, 1f, 0f, 1f, 1f, 0f, 1f};
}
