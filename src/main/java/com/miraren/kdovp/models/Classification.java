/*
 * A node in a tree of named classifications with a native-language name and a base path. More
 * holds the child nodes and starts as an empty list; it is Serializable, so the whole subtree is
 * serialized with it.
 */
package com.miraren.kdovp.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Classification implements Serializable {
    private static final long serialVersionUID = 1L;
    
    public int ID;
    public String Name;
    public String NativeName;
    public String BasePath;
    public List<Classification> More;

    public Classification(){
        ID = 0;
        Name = "";
        NativeName = "";
        BasePath = "";
        More = new ArrayList<>();
    }

}
