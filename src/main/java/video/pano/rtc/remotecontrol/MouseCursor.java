/*
 * Holds cursor data (icons, hotspot, format, rotation) and picks one icon image to use.
 */
package video.pano.rtc.remotecontrol;

public class MouseCursor {
    public MouseCursor() {
        hotspotx = 0;
        hotspoty = 0;
        format = -1;
        rotation = 0;
    }

    static public class IconData {
        public byte[] data;
        public int width = 0;
        public int height = 0;
        public int stride = 0;
        public float sizeScale = 1.f;
        public float targetScale = 1.f;
    }

    /**
     * The mouse cursor type.
     */
    public int type;

    public IconData[] icons;
    public int hotspotx;
    public int hotspoty;
    public int format;
    public int rotation;

    /**
     * Picks an icon by count and sets its scale as a side effect. Null or empty gives null. One
     * icon gets targetScale 0.5. Two return the second with sizeScale 2. Three or more return the
     * first unchanged.
     */
    public IconData getIconData() {
        if (icons == null || icons.length == 0) {
            return null;
        } else if (icons.length == 1) {
            icons[0].targetScale = 0.5f;
            return icons[0];
        } else if (icons.length == 2) {//double scale
            icons[1].sizeScale = 2.f;
            return icons[1];
        } else {
            return icons[0];
        }
    }
}
