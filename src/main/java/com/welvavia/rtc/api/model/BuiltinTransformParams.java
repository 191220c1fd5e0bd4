/*
 * Disabled by default; when enabled, scale 1 and rotation 0 leave the video unchanged.
 */
package com.welvavia.rtc.api.model;

/**
 * Value of PanoOptionType.PanoOptionBuiltinTransform: zooms the camera video by scale (1 keeps
 * the size) and rotates it by rotation degrees, clockwise.
 */
public class BuiltinTransformParams {
    public boolean enable;

    public float scale = 1.0f;

    public int rotation;
}
