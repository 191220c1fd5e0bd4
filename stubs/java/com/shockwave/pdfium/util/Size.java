// Stand-in for Pdfium-Android's util.Size (its Android-only native libraries cannot load here).
package com.shockwave.pdfium.util;

/** Integer width and height. */
public class Size {
    private final int mWidth;
    private final int mHeight;

    public Size(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
