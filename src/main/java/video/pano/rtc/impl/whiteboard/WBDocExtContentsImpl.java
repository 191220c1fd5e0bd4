/*
 * Size and page count for WBNative.WBAddDocWithExtContents, readable directly or through
 * native-called getters.
 */
package video.pano.rtc.impl.whiteboard;

import video.pano.rtc.base.annotation.CalledByNative;
import video.pano.rtc.base.annotation.Keep;

public class WBDocExtContentsImpl {
    public String name = "";
    /**
     * Defaults to one page with zero width and height until set.
     */
    public int totalPages = 1;
    public int width = 0;
    public int height = 0;

    @Keep @CalledByNative
    public int getTotalPages() { return totalPages; }

    @Keep @CalledByNative
    public int getWidth() { return width; }

    @Keep @CalledByNative
    public int getHeight() { return height; }
}
