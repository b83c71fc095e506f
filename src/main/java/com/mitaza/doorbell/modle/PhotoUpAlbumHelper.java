package com.mitaza.doorbell.modle;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.mitaza.doorbell.bean.PhotoUpImageBucket;
import com.mitaza.doorbell.bean.PhotoUpImageItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads every image of the media store on a background thread and groups them by folder
 * (bucket): the map is keyed by the folder name, which for snapshots is the device UID. The map
 * reaches the callback on the UI thread.
 */
public class PhotoUpAlbumHelper extends AsyncTask<Boolean, Void, Map<String, PhotoUpImageBucket>> {
    /**
     * The last scan, kept for a later execute(false).
     */
    private static Map<String, PhotoUpImageBucket> bucketMap = null;
    private Context context;

    /**
     * A task runs only once, so every scan gets a new helper.
     */
    public static PhotoUpAlbumHelper getHelper() {
        return new PhotoUpAlbumHelper();
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * params[0] is refresh: true scans the media store again, false reuses the last scan if any.
     */
    @Override
    protected Map<String, PhotoUpImageBucket> doInBackground(Boolean... params) {
        boolean refresh = params != null && params.length > 0 && params[0] != null && params[0];
        if (refresh || bucketMap == null) {
            bucketMap = getBuckets();
        }
        return bucketMap;
    }

    /**
     * 从媒体库获取所有图片，按所在目录分组
     */
    private Map<String, PhotoUpImageBucket> getBuckets() {
        Map<String, PhotoUpImageBucket> buckets = new HashMap<>();
        Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = new String[]{MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        // Newest first, so each bucket's first image is its latest.
        Cursor mCursor = context.getContentResolver().query(mImageUri, projection, null, null,
                MediaStore.Images.Media.DATE_MODIFIED + " desc");
        while (mCursor.moveToNext()) {
            String imageId = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media._ID));
            String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
            String bucketName = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
            PhotoUpImageBucket bucket = buckets.get(bucketName);
            if (bucket == null) {
                bucket = new PhotoUpImageBucket();
                buckets.put(bucketName, bucket);
            }
            PhotoUpImageItem item = new PhotoUpImageItem();
            item.setImageId(imageId);
            item.setImagePath(path);
            bucket.getImageList().add(item);
        }
        mCursor.close();
        return buckets;
    }

    public interface GetAlbumList {
        void getAlbumList(Map<String, PhotoUpImageBucket> placesMap);
    }

    private GetAlbumList getAlbumList;

    public void setGetAlbumList(GetAlbumList getAlbumList) {
        this.getAlbumList = getAlbumList;
    }

    @Override
    protected void onPostExecute(Map<String, PhotoUpImageBucket> placesMap) {
        super.onPostExecute(placesMap);
        if (getAlbumList != null) {
            getAlbumList.getAlbumList(placesMap);
        }
    }
}
