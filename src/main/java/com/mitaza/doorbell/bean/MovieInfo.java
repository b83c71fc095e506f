package com.mitaza.doorbell.bean;

import java.util.Date;

/**
 * One local recording: file name and path, last-modified date, the camera and video parts of the
 * name ("camera!video"), the size text, and whether it is selected in the list.
 */
public class MovieInfo {
    public String displayName;
    public String path;
    public Date date;
    public String camerName;
    public String videoName;
    public String size;
    public boolean isSelecte = false;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getCamerName() {
        return camerName;
    }

    public void setCamerName(String camerName) {
        this.camerName = camerName;
    }

    public String getVideoName() {
        return videoName;
    }

    public void setVideoName(String videoName) {
        this.videoName = videoName;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }
}
