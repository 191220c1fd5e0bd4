/*
 * File details returned by getFileInfo; type starts at 1, and creator at 0.
 */
package com.welvavia.rtc.api;

public class WBDocInfo {
    public String fileId;
    public String name;
    public int type;
    public String docId;
    public long creator;

    public WBDocInfo() {
        super();
        fileId = "";
        name = "";
        type = 1;
        docId = "";
    }
}
