/*
 * Pairs an integer row type with an arbitrary content object for one row.
 */
package com.miraren.kdovp.models;

public class MultipleRowModel {


    public int type;
    public Object content;

    public MultipleRowModel(int type, Object content) {
        this.type = type;
        this.content = content;
    }
}
