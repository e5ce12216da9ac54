/*
 * Gson target for a root JSON document; its "Root" array fills the Classification list.
 */
package com.miraren.kdovp.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RootObject {
    public String DefaultAPIUrl = "";
    public String ContactUs = "";
    @SerializedName("Root")
    public List<Classification> Classification;

    RootObject() {
    }
}
