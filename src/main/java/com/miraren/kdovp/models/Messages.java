/*
 * Plain data record for one message: its identity, targeting, timing, display text, content
 * locations and processing flags, plus an in-memory bitmap and custom view. Integer flags use 1
 * for true, and the boolean accessors and mark methods read and set them that way.
 */
package com.miraren.kdovp.models;

import android.graphics.Bitmap;
import android.view.View;

import com.google.gson.annotations.Expose;

import java.util.Date;

public class Messages {
    @Expose
    public String MessageID = "";
    public String MessageDate = "";
    public int IsForAll = 0;
    public String Groups = "";
    public String RelativeIDLevels = "";
    public int IsForProfileList = 0;
    public int IsPersonal = 0;
    public long DateTimeSent = 0;
    public long PostScheduleDateTime = 0;
    @Expose
    public String Title = "";
    @Expose
    public String NativeTitle = "";
    @Expose
    public String Summary = "";
    public int IsSilent = 0;
    public int IsImportant = 0;
    public String ThumbnailFile = "";
    @Expose
    public String ContentFile = "";
    public int IsDisplayToUser = 0;
    public int IsProcessed = 0;
    public int IsRead = 0;
    public String MsgImgName = "";
    public Bitmap bmpMsgImg = null;
    public int IsAlertProcessed = 0;
    public int IsDeleted = 0;
    @Expose
    public int messageType = 0;
    public View customView = null;
    public String AnalyticsID = "";
    public String CategoryID = "";
    public String MainCategoryID = "";
    public boolean ShowScroll = false;
    @Expose
    public String ShareUrl = "";
    public long WishID = 0;
    public int IsWishProcessed = 0;
    //variable for Local Save
    @Expose
    public int SaveLocal = 0;

    public Messages() {
    }

    /**
     * Each flag accessor tests for exactly 1, so any other stored value, such as 2, reads as
     * false.
     */
    public boolean IsDeleted() {
        return IsDeleted == 1;
    }

    public boolean IsForAll() {
        return IsForAll == 1;
    }

    public boolean IsForProfileList() {
        return IsForProfileList == 1;
    }

    public boolean IsImportant() {
        return IsImportant == 1;
    }

    public boolean IsPersonal() {
        return IsPersonal == 1;
    }

    public boolean IsRead() {
        return IsRead == 1;
    }

    public boolean IsSilent() {
        return IsSilent == 1;
    }

    public String getMessageBodyUrl() {
        return ContentFile;
    }

    public String getMessageId() {
        return MessageID;
    }

    public Bitmap getMsgImg() {
        return bmpMsgImg;
    }

    public boolean getSaveLocal() {
        return SaveLocal == 1;
    }


    /**
     * DateTimeSent is passed to Date as milliseconds since the epoch; the default 0 yields the
     * epoch itself.
     */
    public Date getSentDate() {
        return new Date(DateTimeSent);
    }

    public String getThumbnailFile() {
        return ThumbnailFile;
    }

    public String getTitle() {
        return Title;
    }

    /**
     * Only sets the in-memory flag; nothing here persists the change.
     */
    public void markDelete() {
        IsDeleted = 1;
    }

    public void markRead() {
        IsRead = 1;
    }
}
