/*
 * Looks up images in the device media store whose paths lie under a directory derived from a "pic"
 * subfolder name, and hands the list to a listener. doInBackground builds that directory from the
 * first execute argument. getPics queries MediaStore on the background thread and turns each row
 * into a PicBean. onPostExecute passes a non-null result to the GetPicList set through
 * setGetVideoList. Set the listener before the task finishes, and run each instance once, because
 * the context is released after the first query.
 */
package com.mitaza.doorbell.modle;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.mitaza.doorbell.bean.PicBean;
import com.mitaza.doorbell.uitl.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PicAsyTask extends AsyncTask<String, Void, List<PicBean>> {
    private Context context;
    public PicAsyTask(Context context) {
        this.context = context;
    }
    @Override
    protected List<PicBean> doInBackground(String... params) {
        // With no argument, or a null first argument, the result is null and onPostExecute skips
        // the callback. For an argument "abc" the directory is "pic" + separator + "abc".
        if (params != null && params.length != 0 && params[0] != null) {
            return getPics("pic" + File.separator + params[0]);
        }
        return null;
    }

    @Override
    protected void onPostExecute(List<PicBean> picBeanList) {
        super.onPostExecute(picBeanList);
        if(picBeanList!=null&&getPicList!=null){
            getPicList.getAlbumList(picBeanList);
        }
    }
    /**
     * 从媒体库获取指定目录下的所有的图片
     *
     * @param dir
     */
    private List<PicBean> getPics(String dir) {
        List<PicBean> picBeanList = new ArrayList<>();
        String path = Utils.createPath(dir);
        Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection=new String[]{MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,};
        // The pattern path + "/%" matches any file below the directory, including files in nested
        // folders. Rows come back newest modified first.
        Cursor mCursor = context.getContentResolver().query(mImageUri,
                projection,
                MediaStore.Images.Media.DATA + " like ?",
                new String[]{path + "/%"},
                MediaStore.Images.Media.DATE_MODIFIED + " desc");
        // Drops the context reference as soon as the cursor is obtained, so a second getPics call
        // on this instance would fail on the null context.
        context = null;
        while (mCursor.moveToNext()) {
            // 获取图片的路径
            String imagePath = mCursor.getString(mCursor
                    .getColumnIndex(MediaStore.Images.Media.DATA));
            String imageId = mCursor.getString(mCursor
                    .getColumnIndex(MediaStore.Images.Media._ID));
            PicBean picBean = new PicBean();
            picBean.setImageId(imageId);
            picBean.setImagePath(imagePath);
            picBeanList.add(picBean);
        }
        mCursor.close();
        return picBeanList;

    }
    public interface GetPicList {
        void getAlbumList(List<PicBean> picBeanList);
    }
    private GetPicList getPicList;

    /**
     * Returns this, so the listener can be set in the same expression that creates and executes
     * the task.
     */
    public PicAsyTask setGetVideoList(GetPicList getPicList) {
        this.getPicList = getPicList;
        return this;
    }
}
