/*
 * Reads the locally stored call log for one camera from SQLite in the background and passes it to
 * a listener on the UI thread. doInBackground selects this camera's rows from call_log_record,
 * newest log_date_time first. It builds a PhoneRecord per row plus three expected image paths per
 * record, closes the database, then calls myCamera.startFile(0). onPostExecute forwards only a
 * non-null result, so a camera with no logged calls produces no callback.
 */
package com.mitaza.doorbell.modle;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.mitaza.doorbell.bean.MyCamera;
import com.mitaza.doorbell.bean.PhoneRecord;
import com.mitaza.doorbell.db.DatabaseManager;
import com.mitaza.doorbell.uitl.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 查询本地的通话记录
 */
public class QueryCallLogAsytask  extends AsyncTask<Void,Void,QueryCallLogAsytask.LocalCallLogInfo> {
    private volatile Context mCxt;
    private volatile MyCamera myCamera;

    public QueryCallLogAsytask(Context mCxt, MyCamera myCamera) {
        this.mCxt = mCxt;
        this.myCamera = myCamera;
    }

    @Override
    protected LocalCallLogInfo doInBackground(Void... params) {
        LocalCallLogInfo localCallLogInfo = null;
        DatabaseManager dm = new DatabaseManager(mCxt);
        SQLiteDatabase db = dm.getReadableDatabase();

        Cursor cursor = db.query(
                "call_log_record",
                new String[]{"_id","dev_uid","dir", "log_name",
                        "log_stu","path","log_date_time"}, "dev_uid = ?",
                new String[]{myCamera.getUID()}, null, null, "log_date_time desc");
        // LocalCallLogInfo is created only when a row exists, so an empty query returns null
        // rather than an empty object.
        if (cursor.getCount() > 0) {
            localCallLogInfo = new LocalCallLogInfo();
            while (cursor.moveToNext()) {
                PhoneRecord phoneRecord = new PhoneRecord();
                // Column indices follow the projection order: 2 is dir, 3 log_name, 4 log_stu, 5
                // path and 6 log_date_time. _id and dev_uid are fetched but never read here.
                phoneRecord.dir= cursor.getString(2);
                phoneRecord.usename = cursor.getString(3);
                // The cast keeps only the low 8 bits of the stored integer.
                phoneRecord.envntState = (byte) cursor.getInt(4);
                phoneRecord.path = cursor.getString(5);
                phoneRecord.datetime = cursor.getString(6);
                localCallLogInfo.localPhoneRecords.add(phoneRecord);

                // Adds three file paths per record, for num 0, 1 and 2. Each joins the record's
                // path with the name Utils.getFileNameWithTime derives from dir and num. Records
                // sharing a dir append to the same list, so two such records give six entries.
                for (int num = 0; num < 3; num++) {
                    List<String> imgList = localCallLogInfo.imgMap.get(phoneRecord.dir);
                    if (imgList == null) {
                        imgList = new ArrayList<>(3);
                        localCallLogInfo.imgMap.put(phoneRecord.dir, imgList);
                    }

                    imgList.add(phoneRecord.path + File.separator + Utils.getFileNameWithTime(phoneRecord.dir, num));
                }
            }
        }
        cursor.close();
        dm.close();
        // Runs after the cursor and database are closed, whether or not any row was found.
        myCamera.startFile(0);
        return localCallLogInfo;
    }

    @Override
    protected void onPostExecute(LocalCallLogInfo localCallLogInfo) {
        if (getLocalCallLogInfo != null&&localCallLogInfo != null) {
            getLocalCallLogInfo.getLocalCallLogInfo(localCallLogInfo);
        }
        super.onPostExecute(localCallLogInfo);
    }

    public interface GetLocalCallLogInfo{
       void getLocalCallLogInfo(LocalCallLogInfo localCallLogInfo);
    }
    private GetLocalCallLogInfo getLocalCallLogInfo;
    public void setGetLocalCallLogInfo(GetLocalCallLogInfo getLocalCallLogInfo){
        this.getLocalCallLogInfo = getLocalCallLogInfo;
    }
    /**
     * Inner non-static class, so every instance is tied to the enclosing task instance that
     * creates it.
     */
    public class LocalCallLogInfo{
        /**
         * Never set by this task, so it stays 0.
         */
        public long time=0L;
        public final List<PhoneRecord> localPhoneRecords = new ArrayList<>();
        public final Map<String, List<String>> imgMap = new HashMap<>();
    }
}
