/*
 * HTML document name, URL and thumbnails passed to WBNative.WBAddDocWithExtHtml.
 */
package video.pano.rtc.impl.whiteboard;

public class WBDocExtHtmlImpl {
    public String name = "";
    public String url = "";
    public String[] thumbUrls;
}
