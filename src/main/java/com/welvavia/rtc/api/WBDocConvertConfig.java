/*
 * Settings for createDoc: converts to JPG without thumbnails by default, with lifeType starting at
 * -1.
 */
package com.welvavia.rtc.api;

public class WBDocConvertConfig {
    public WBDocConvertConfig() {
        super();
        type = Constants.WBDocConvertType.JPG;
        needThumb = false;
        lifeType = -1;
        meta = "";
    }

    public Constants.WBDocConvertType type;
    public boolean needThumb;
    public int lifeType;
    public String meta;
}
