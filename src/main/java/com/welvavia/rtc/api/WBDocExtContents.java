/*
 * Extended document description for addDoc; totalPages starts at 1.
 */
package com.welvavia.rtc.api;

public class WBDocExtContents {
    public String name = "";
    public int width;
    public int height;
    public int totalPages = 1;
}
