/*
 * Holds the state of one image upload tied to a message request and can be passed between Android
 * components as a Parcelable. The Parcel constructor and writeToParcel handle the same five fields
 * in the same order. shared() hands out one static instance and replaces it whenever that
 * instance's image info has no index path.
 */
package com.miraren.kdovp.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.miraren.kdovp.imgpicker.CTImageInfo;

public class MessageImageUpload implements Parcelable {

    public static MessageImageUpload instance = null;

    public long  MessageRequestID = 0;
    public String 	ImageUrl = "";
    public int 		IsUploaded = 0;
    public CTImageInfo ctImageInfo = new CTImageInfo();
    /**
     * Starts at STATE_IDLE; the STATE_ constants below define the values for this field.
     */
    public int ImageUploadStatus = STATE_IDLE;

    // IMAGE UPLOAD_ STATUS
    public final static int STATE_IDLE 			= 0;
    public final static int STATE_RUNNING 		= 1;
    public final static int STATE_COMPLETED 	= 2;
    public final static int STATE_FAILED 		= 3;


    public MessageImageUpload() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side
     * misaligns every later value.
     */
    protected MessageImageUpload(Parcel in) {
        MessageRequestID 		= in.readLong();
        ImageUrl 				= in.readString();
        IsUploaded 				= in.readInt();
        ctImageInfo 			= in.readParcelable( CTImageInfo.class.getClassLoader() );
        ImageUploadStatus 		= in.readInt();
    }

    /**
     * A fresh instance replaces the current one when none exists or its index path is empty, so a
     * caller gets either an instance with a non-empty indexPath or a brand-new one.
     */
    public static MessageImageUpload shared() {
        if( instance == null ||
                instance.getIndexPath().length() == 0)
            instance = new MessageImageUpload();
        return instance;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong( MessageRequestID );
        dest.writeString( ImageUrl );
        dest.writeInt( IsUploaded );
        dest.writeParcelable( ctImageInfo, flags );
        dest.writeInt( ImageUploadStatus );
    }

    public static final Parcelable.Creator<MessageImageUpload> CREATOR
            = new Parcelable.Creator<MessageImageUpload>() {
        public MessageImageUpload createFromParcel(Parcel in) {
            return new MessageImageUpload(in);
        }

        public MessageImageUpload[] newArray(int size) {
            return new MessageImageUpload[size];
        }
    };

    public String getIndexPath() {
        return ctImageInfo.indexPath;
    }
}
