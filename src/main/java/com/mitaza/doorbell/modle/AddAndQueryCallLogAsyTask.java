package com.mitaza.doorbell.modle;

import android.content.Context;
import android.os.AsyncTask;

import com.mitaza.doorbell.bean.PhoneRecord;
import com.mitaza.doorbell.db.DatabaseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores the given call records of a doorbell (those not stored yet) and hands back its whole
 * stored call log, newest first, with the stored pictures and the newest dir.
 */
public class AddAndQueryCallLogAsyTask extends AsyncTask<Void, Void, AddAndQueryCallLogAsyTask.LocalCallLogInfo> {
    protected volatile Context mCxt;
    protected volatile String mUid;
    protected final List<PhoneRecord> mRecords;

    public AddAndQueryCallLogAsyTask(Context mCxt, String uid, List<PhoneRecord> records) {
        this.mCxt = mCxt;
        this.mUid = uid;
        // A copy, so the caller may go on with its own list.
        this.mRecords = records == null ? new ArrayList<PhoneRecord>() : new ArrayList<PhoneRecord>(records);
    }

    @Override
    protected LocalCallLogInfo doInBackground(Void... params) {
        DatabaseManager dm = new DatabaseManager(mCxt);
        LocalCallLogInfo localCallLogInfo = new LocalCallLogInfo();
        List<PhoneRecord> added = dm.addCallLog(mRecords, mUid);
        fillRecords(dm, localCallLogInfo, added);
        localCallLogInfo.maxDir = dm.getMaxDir(DatabaseManager.LOG_TYPE_CALL, mUid);
        return localCallLogInfo;
    }

    /**
     * Puts the records to hand back, with their pictures, into localCallLogInfo: here the whole
     * stored log.
     */
    protected void fillRecords(DatabaseManager dm, LocalCallLogInfo localCallLogInfo, List<PhoneRecord> added) {
        localCallLogInfo.localPhoneRecords.addAll(dm.getCallLog(mUid, localCallLogInfo.imgMap));
    }

    @Override
    protected void onPostExecute(LocalCallLogInfo localCallLogInfo) {
        if (getLocalCallLogInfo != null) {
            getLocalCallLogInfo.getLocalCallLogInfo(localCallLogInfo);
        }
        super.onPostExecute(localCallLogInfo);
    }

    public interface GetLocalCallLogInfo {
        void getLocalCallLogInfo(LocalCallLogInfo localCallLogInfo);
    }

    private GetLocalCallLogInfo getLocalCallLogInfo;

    public void setGetLocalCallLogInfo(GetLocalCallLogInfo getLocalCallLogInfo) {
        this.getLocalCallLogInfo = getLocalCallLogInfo;
    }

    /**
     * imgMap holds the "file://" pictures of the records by dir; maxDir is the newest stored dir
     * of this doorbell (null when none).
     */
    public class LocalCallLogInfo {
        public final List<PhoneRecord> localPhoneRecords = new ArrayList<>();
        public final Map<String, List<String>> imgMap = new HashMap<>();
        public String maxDir;
    }
}
