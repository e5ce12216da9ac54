/*
 * Holds one vendor's fields; an empty id marks a placeholder entry.
 */
package com.miraren.kdovp.Business;

public class Vendor {
    public String id = "";
    public String title = "";
    public String linkUrl = "";
    public String analyticsId = "";
}
