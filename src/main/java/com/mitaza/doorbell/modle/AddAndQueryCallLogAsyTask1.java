package com.mitaza.doorbell.modle;

import android.content.Context;

import com.mitaza.doorbell.bean.PhoneRecord;
import com.mitaza.doorbell.db.DatabaseManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * As AddAndQueryCallLogAsyTask, but for a caller that puts what comes back in front of the
 * records it shows: with no records given it hands back the stored log (the first load), else
 * only the records it added, newest first.
 */
public class AddAndQueryCallLogAsyTask1 extends AddAndQueryCallLogAsyTask {

    public AddAndQueryCallLogAsyTask1(Context mCxt, String uid, List<PhoneRecord> records) {
        super(mCxt, uid, records);
    }

    @Override
    protected void fillRecords(DatabaseManager dm, LocalCallLogInfo localCallLogInfo, List<PhoneRecord> added) {
        if (mRecords.isEmpty()) {
            super.fillRecords(dm, localCallLogInfo, added);
            return;
        }
        Collections.sort(added, new Comparator<PhoneRecord>() {
            @Override
            public int compare(PhoneRecord lhs, PhoneRecord rhs) {
                return rhs.dir.compareTo(lhs.dir);
            }
        });
        dm.getCallLogImages(added, mUid, localCallLogInfo.imgMap);
        localCallLogInfo.localPhoneRecords.addAll(added);
    }
}
