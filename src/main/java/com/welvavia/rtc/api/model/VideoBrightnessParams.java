/*
 * Off by default, and both adjustment values start at 0.
 */
package com.welvavia.rtc.api.model;

/**
 * Value of PanoOptionType.VideoBrightnessAdjuster.
 */
public class VideoBrightnessParams {
    public boolean enable;

    public float brightness;

    public float distanceNormalizationFactor;
}
