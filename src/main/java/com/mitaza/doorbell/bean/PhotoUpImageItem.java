package com.mitaza.doorbell.bean;

/**
 * One image of an album bucket. It is a Snapshot (id, path, selection), so a bucket's image list
 * can be handed to GridViewGalleryActivity as its "imagelist" extra.
 */
public class PhotoUpImageItem extends Snapshot {
}
