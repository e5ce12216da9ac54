/*
 * Records a profile ID, stored as its decimal string (42 becomes "42"), and a date.
 */
package com.miraren.kdovp.models;

public class UserEdit {

    public UserEdit() {
    }
    public String ProfileID = "";
    public long date = 0;

    public void saveData(long ProfileID, long date) {
        this.ProfileID = String.valueOf(ProfileID);
        this.date = date;
    }
}
