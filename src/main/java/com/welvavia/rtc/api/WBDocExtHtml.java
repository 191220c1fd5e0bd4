/*
 * External HTML document for addDoc; thumbUrls stays null until set.
 */
package com.welvavia.rtc.api;

import java.util.List;

public class WBDocExtHtml {
    public String name = "";
    public String url = "";
    public List<String> thumbUrls;
}
