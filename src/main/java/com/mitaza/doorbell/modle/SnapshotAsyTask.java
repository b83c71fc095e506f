/*
 * Collects snapshot images from the device media store in the background and groups them by the
 * folder that follows DoorBellSnapshot in their path, then hands the map to a listener.
 * doInBackground delegates to getSnapshot, which queries MediaStore once and builds the map.
 * onPostExecute passes the map to the GetSnapshotMap set through setSnapshotMap. The listener must
 * be set before the task finishes because it is called unconditionally, and the context is
 * released after the query, so each instance runs once.
 */
package com.mitaza.doorbell.modle;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.mitaza.doorbell.bean.Snapshot;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SnapshotAsyTask extends AsyncTask<Void, Void, Map<String, List<Snapshot>>> {
    private Context context;
    public SnapshotAsyTask(Context context) {
        this.context = context;
    }

    @Override
    protected Map<String, List<Snapshot>> doInBackground(Void... params) {
        return getSnapshot();
    }

    /**
     * 从媒体库获取截图目录下的所有的图片，按子目录分组
     */
    private Map<String, List<Snapshot>> getSnapshot() {
        Map<String, List<Snapshot>> snapshotMap = new HashMap<>();
        Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection=new String[]{MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA};
        // Matches any stored path containing the fixed snapshot root, newest modified first, so
        // each group's list is also newest first.
        Cursor mCursor = context.getContentResolver().query(mImageUri,projection,MediaStore.Images.Media.DATA + " like ?", new String[]{"%/storage/emulated/0/DoorBellSnapshot/%"}, MediaStore.Images.Media.DATE_MODIFIED + " desc");
        // Drops the context reference once the cursor is obtained, so getSnapshot cannot be called
        // a second time on this instance.
        context = null;
        while (mCursor.moveToNext()) {
            // 获取图片的路径
            String path = mCursor.getString(mCursor
                    .getColumnIndex(MediaStore.Images.Media.DATA));
            String imageId = mCursor.getString(mCursor
                    .getColumnIndex(MediaStore.Images.Media._ID));
            // For "/storage/emulated/0/DoorBellSnapshot/cam1/a.jpg" the split gives "", "storage",
            // "emulated", "0", "DoorBellSnapshot", "cam1" and "a.jpg", so index 5 is "cam1". This
            // requires the path to begin with exactly that root.
            String[] paths= path.split(File.separator);
            String subfolder=paths[5];
            List<Snapshot> snapshotList = snapshotMap.get(subfolder);
            // The first image of a subfolder creates its list, and later images append to it,
            // keeping the cursor's order.
            if (snapshotList == null) {
                snapshotList = new ArrayList<>();
                Snapshot snapshot = new Snapshot();
                snapshot.setImageId(imageId);
                snapshot.setImagePath(path);
                snapshotList.add(snapshot);
                snapshotMap.put(subfolder,snapshotList);
            }else {
                Snapshot snapshot = new Snapshot();
                snapshot.setImageId(imageId);
                snapshot.setImagePath(path);
                snapshotList.add(snapshot);
            }
        }
        mCursor.close();
        return snapshotMap;

    }

    public interface GetSnapshotMap{
        void getSnapshotMap(Map<String, List<Snapshot>> snapshotMap);
    }
    private GetSnapshotMap getSnapshotMap;

    public void setSnapshotMap(GetSnapshotMap getSnapshotMap) {
        this.getSnapshotMap = getSnapshotMap;
    }

    @Override
    protected void onPostExecute(Map<String, List<Snapshot>> snapshotMap) {
        super.onPostExecute(snapshotMap);
        // Called on the UI thread with the map, which is empty, not null, when no image matched.
        getSnapshotMap.getSnapshotMap(snapshotMap);
    }
}
