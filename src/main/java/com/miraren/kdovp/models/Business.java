package com.miraren.kdovp.models;

import java.util.ArrayList;

/**
 * One business category of the DropDownValues.json lists (DDValues.Business), parsed by Gson: its
 * ID, display name and the sub categories a profile can pick.
 */
public class Business {
    public String ID = "";
    public String Name = "";
    public ArrayList<BussSubType> SubTypes = new ArrayList<BussSubType>();
}
