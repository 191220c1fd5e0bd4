/*
 * Conversion options for WBNative.WBCreateDocWithConfig. Java code sets them through the setters,
 * and native code reads them through the @CalledByNative getters.
 */
package video.pano.rtc.impl.whiteboard;

import video.pano.rtc.base.annotation.CalledByNative;
import video.pano.rtc.base.annotation.Keep;

public class WBDocConvertConfigImpl {
    /**
     * Defaults used when no setter is called: type 1, no thumbnails, lifeType -1 and an empty meta
     * string.
     */
    private int type = 1;
    private boolean needThumb = false;
    private int lifeType = -1;
    private String meta = "";

    @Keep @CalledByNative
    public int getType() {
        return type;
    }

    @Keep @CalledByNative
    public boolean getNeedThumb() {
        return needThumb;
    }

    @Keep @CalledByNative
    public int getLifeType() {
        return lifeType;
    }

    @Keep @CalledByNative
    public String getMeta() {
        return meta;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setNeedThumb(boolean needThumb) {
        this.needThumb = needThumb;
    }

    public void setLifeType(int lifeType) {
        this.lifeType = lifeType;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }
}
