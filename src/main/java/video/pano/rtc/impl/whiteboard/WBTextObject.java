/*
 * A mutable holder pairing a position and a string with a WBTextFormat created alongside it, so
 * format is non-null unless reassigned.
 */
package video.pano.rtc.impl.whiteboard;

import video.pano.rtc.base.annotation.Keep;

/**
 * A whiteboard text with its position and format. Native reads and writes the fields by name.
 */
@Keep
public class WBTextObject {
    public float x;
    public float y;
    public String text;
    public WBTextFormat format = new WBTextFormat();

    public WBTextObject() {
    }
}
