/*
 * A plain mutable holder of a text's pixel size, style and RGBA colour, with public fields and a
 * no-argument constructor.
 */
package video.pano.rtc.impl.whiteboard;

import video.pano.rtc.base.annotation.Keep;

/**
 * Text format of a whiteboard text. Native reads and writes the fields by name. fontStyle is a
 * Constants.WBFontStyle value; colour components are 0..1.
 */
@Keep
public class WBTextFormat {
    public int fontSize;
    public int fontStyle;
    public float red;
    public float green;
    public float blue;
    public float alpha;

    public WBTextFormat() {
    }
}
