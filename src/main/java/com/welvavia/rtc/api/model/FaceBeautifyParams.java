/*
 * Off by default, with intensity 0 until the app sets it.
 */
package com.welvavia.rtc.api.model;

/**
 * Value of PanoOptionType.FaceBeautify.
 */
public class FaceBeautifyParams {
    public boolean enable;

    public float intensity;
}
