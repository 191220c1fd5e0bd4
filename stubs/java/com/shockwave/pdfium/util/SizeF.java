// Stand-in for Pdfium-Android's util.SizeF (its Android-only native libraries cannot load here).
package com.shockwave.pdfium.util;

/** Float width and height. */
public class SizeF {
    private final float mWidth;
    private final float mHeight;

    public SizeF(float width, float height) {
        mWidth = width;
        mHeight = height;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }
}
