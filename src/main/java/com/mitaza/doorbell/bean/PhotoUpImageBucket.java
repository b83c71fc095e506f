package com.mitaza.doorbell.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One album: the images of one folder, newest first. PhotoUpAlbumHelper keys the buckets by folder
 * name; for snapshots that is the device UID.
 */
public class PhotoUpImageBucket implements Serializable {
    private ArrayList<PhotoUpImageItem> imageList = new ArrayList<PhotoUpImageItem>();

    public int getCount() {
        return imageList.size();
    }

    public ArrayList<PhotoUpImageItem> getImageList() {
        return imageList;
    }
}
