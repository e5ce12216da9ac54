package com.miraren.kdovp.imgpicker;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One picked image and what the user did to it. It travels as JSON (Gson) in intent extras,
 * preferences and the MessageImageUpload.ImageInfo column, and as a Parcelable inside
 * MessageImageUpload, so the field names below are also its JSON keys. Strings start empty, never
 * null, because callers call length()/trim() on them directly.
 */
public class CTImageInfo implements Parcelable {

    /** Path of the picked source file. */
    public String originalPath = "";
    /** Path of the edited (cropped) copy made by the app; empty when the image was not edited. */
    public String editedPath = "";
    /** Caption typed by the user; sent as the photo description. */
    public String caption = "";
    public String captionLanguage = "";
    public String captionFont = "";
    /** Clockwise rotation in degrees: 0, 90, 180 or 270. */
    public float rotation = 0f;
    /** 0 for a picked image, 1 for the "add image" placeholder entry. */
    public int imageType = 0;
    /** Server URL of an image already uploaded; empty for a local image. */
    public String imageUrl = "";
    public String uri = "";
    public String indexPath = "";

    public CTImageInfo() {
    }

    protected CTImageInfo(Parcel in) {
        originalPath = in.readString();
        editedPath = in.readString();
        caption = in.readString();
        captionLanguage = in.readString();
        captionFont = in.readString();
        rotation = in.readFloat();
        imageType = in.readInt();
        imageUrl = in.readString();
        uri = in.readString();
        indexPath = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(originalPath);
        dest.writeString(editedPath);
        dest.writeString(caption);
        dest.writeString(captionLanguage);
        dest.writeString(captionFont);
        dest.writeFloat(rotation);
        dest.writeInt(imageType);
        dest.writeString(imageUrl);
        dest.writeString(uri);
        dest.writeString(indexPath);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<CTImageInfo> CREATOR = new Parcelable.Creator<CTImageInfo>() {
        @Override
        public CTImageInfo createFromParcel(Parcel in) {
            return new CTImageInfo(in);
        }

        @Override
        public CTImageInfo[] newArray(int size) {
            return new CTImageInfo[size];
        }
    };
}
