/*
 * Plain record of a person who sent a wish: profile ID, name parts, place, and when they wished as
 * text.
 */
package com.miraren.kdovp.models;

public class Wisher {    
    public long ProfileID = 0;
    public String FirstName = "";
    public String MiddleName = "";
    public String LastName = "";
    public String ImageUrl = "";
    public String Village = "";
    public String Area = "";
    public String WhenWished = "";

    public Wisher() {

    }
}
