/*
 * Holds option lists of community values. The constructor sets none of them, so each list is null
 * until assigned.
 */
package com.miraren.kdovp.models;

import java.util.ArrayList;

public class DDCommValues {
    public ArrayList<String> Surnames;
    public ArrayList<String> Villages;
    public ArrayList<String> SurnameTranslations;
    public ArrayList<String> Subcasts;
    public ArrayList<String> Religion;
    public ArrayList<String> Gotra;
}
