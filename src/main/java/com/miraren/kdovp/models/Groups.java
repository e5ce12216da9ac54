/*
 * Holds one tag entry with a category and a name. Its checked state is an int that the methods map
 * to a boolean: 1 means checked, and any other value means not checked.
 */
package com.miraren.kdovp.models;

import com.miraren.vvpoll.profile.TagsActivity;

public class  Groups implements TagsActivity.TagItem {

    public String Category="";
    public String Name="";
    public int IsChecked=0;

    public boolean IsChecked(){
        return IsChecked==1;
    }

    public void setChecked(boolean value){
        IsChecked=value?1:0;
    }

    @Override
    public boolean isTagsHeader() {
        return false;
    }

    @Override
    public boolean isTagsName() {
        return  true;
    }

}
