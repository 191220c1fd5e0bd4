/*
 * Document pages given as URL and thumbnail arrays, passed to WBNative.WBAddDoc.
 */
package video.pano.rtc.impl.whiteboard;

public class WBDocContentsImpl {
    public String name = "";
    public String docId = "";
    public String[] urls;
    public String[] thumbUrls;
}
