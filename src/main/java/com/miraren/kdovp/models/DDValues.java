/*
 * Holds option lists for location, education, occupation and marital status, plus Business
 * objects. Each list is null until assigned.
 */
package com.miraren.kdovp.models;

import java.util.ArrayList;

public class DDValues {
    public ArrayList<String> Country;
    public ArrayList<String> State;
    public ArrayList<String> City;
    public ArrayList<String> EducationLevel;
    public ArrayList<String> Occupation;
    public ArrayList<Business> Business;
    public ArrayList<String> MaritalStatus;
}
