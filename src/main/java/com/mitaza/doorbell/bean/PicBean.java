package com.mitaza.doorbell.bean;

/**
 * One image of a folder, as PicAsyTask reads it from the media store.
 */
public class PicBean {
    private String imageId;
    private String imagePath;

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
}
