package com.mitaza.doorbell.modle;

import android.content.Context;
import android.os.AsyncTask;

import com.mitaza.doorbell.bean.AlarmInfo;
import com.mitaza.doorbell.db.DatabaseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores the given alarm records of a doorbell (those not stored yet) and hands back its whole
 * stored alarm log, newest first, with the stored pictures and the newest dir.
 */
public class AddAndQueryAlarmLogAsyTask extends AsyncTask<Void, Void, AddAndQueryAlarmLogAsyTask.LocalAlarmLogInfo> {
    protected volatile Context mCxt;
    protected volatile String mUid;
    protected final List<AlarmInfo> mRecords;

    public AddAndQueryAlarmLogAsyTask(Context mCxt, String uid, List<AlarmInfo> records) {
        this.mCxt = mCxt;
        this.mUid = uid;
        // A copy, so the caller may go on with its own list.
        this.mRecords = records == null ? new ArrayList<AlarmInfo>() : new ArrayList<AlarmInfo>(records);
    }

    @Override
    protected LocalAlarmLogInfo doInBackground(Void... params) {
        DatabaseManager dm = new DatabaseManager(mCxt);
        LocalAlarmLogInfo localAlarmLogInfo = new LocalAlarmLogInfo();
        List<AlarmInfo> added = dm.addAlarmLog(mRecords, mUid);
        fillRecords(dm, localAlarmLogInfo, added);
        localAlarmLogInfo.maxDir = dm.getMaxDir(DatabaseManager.LOG_TYPE_ALARM, mUid);
        return localAlarmLogInfo;
    }

    /**
     * Puts the records to hand back, with their pictures, into localAlarmLogInfo: here the whole
     * stored log.
     */
    protected void fillRecords(DatabaseManager dm, LocalAlarmLogInfo localAlarmLogInfo, List<AlarmInfo> added) {
        localAlarmLogInfo.localAlarmInfos.addAll(dm.getAlarmLog(mUid, localAlarmLogInfo.imgMap));
    }

    @Override
    protected void onPostExecute(LocalAlarmLogInfo localAlarmLogInfo) {
        if (getLocalAlarmLogInfo != null) {
            getLocalAlarmLogInfo.getLocalAlarmLogInfo(localAlarmLogInfo);
        }
        super.onPostExecute(localAlarmLogInfo);
    }

    public interface GetLocalAlarmLogInfo {
        void getLocalAlarmLogInfo(LocalAlarmLogInfo localAlarmLogInfo);
    }

    private GetLocalAlarmLogInfo getLocalAlarmLogInfo;

    public void setGetLocalAlarmLogInfo(GetLocalAlarmLogInfo getLocalAlarmLogInfo) {
        this.getLocalAlarmLogInfo = getLocalAlarmLogInfo;
    }

    /**
     * imgMap holds the "file://" pictures of the records by dir; maxDir is the newest stored dir
     * of this doorbell (null when none).
     */
    public class LocalAlarmLogInfo {
        public final List<AlarmInfo> localAlarmInfos = new ArrayList<>();
        public final Map<String, List<String>> imgMap = new HashMap<>();
        public String maxDir;
    }
}
