/*
 * Plain holder of a document's name, id and page and thumbnail URL lists, passed to addDoc.
 */
package com.welvavia.rtc.api;

import java.util.List;

public class WBDocContents {
    public String name;
    public List<String> urls;
    public List<String> thumbUrls;
    public String docId;

    public WBDocContents() {
        super();
        name = "";
        docId = "";
    }
}
