package com.miraren.kdovp.models;

/**
 * A sub category of a Business entry; profiles store the chosen IDs ';'-separated.
 */
public class BussSubType {
    public String ID = "";
    public String Name = "";
}
