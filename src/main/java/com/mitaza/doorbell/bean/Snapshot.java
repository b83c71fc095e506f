package com.mitaza.doorbell.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One snapshot image from the media store: its row id, its file path and whether it is selected
 * in the gallery. Parcelable so that a list of them travels in the "imagelist" extra; Serializable
 * so that an album bucket holding them (PhotoUpImageBucket) is too.
 */
public class Snapshot implements Parcelable, Serializable {
    private String imageId;
    private String imagePath;
    public boolean isSelected = false;

    public Snapshot() {
    }

    protected Snapshot(Parcel in) {
        imageId = in.readString();
        imagePath = in.readString();
        isSelected = in.readByte() != 0;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imageId);
        dest.writeString(imagePath);
        dest.writeByte((byte) (isSelected ? 1 : 0));
    }

    public static final Creator<Snapshot> CREATOR = new Creator<Snapshot>() {
        @Override
        public Snapshot createFromParcel(Parcel in) {
            return new Snapshot(in);
        }

        @Override
        public Snapshot[] newArray(int size) {
            return new Snapshot[size];
        }
    };
}
