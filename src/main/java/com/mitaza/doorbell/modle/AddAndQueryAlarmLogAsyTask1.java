package com.mitaza.doorbell.modle;

import android.content.Context;

import com.mitaza.doorbell.bean.AlarmInfo;
import com.mitaza.doorbell.db.DatabaseManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * As AddAndQueryAlarmLogAsyTask, but for a caller that puts what comes back in front of the
 * records it shows: with no records given it hands back the stored log (the first load), else
 * only the records it added, newest first.
 */
public class AddAndQueryAlarmLogAsyTask1 extends AddAndQueryAlarmLogAsyTask {

    public AddAndQueryAlarmLogAsyTask1(Context mCxt, String uid, List<AlarmInfo> records) {
        super(mCxt, uid, records);
    }

    @Override
    protected void fillRecords(DatabaseManager dm, LocalAlarmLogInfo localAlarmLogInfo, List<AlarmInfo> added) {
        if (mRecords.isEmpty()) {
            super.fillRecords(dm, localAlarmLogInfo, added);
            return;
        }
        Collections.sort(added, new Comparator<AlarmInfo>() {
            @Override
            public int compare(AlarmInfo lhs, AlarmInfo rhs) {
                return rhs.dir.compareTo(lhs.dir);
            }
        });
        dm.getAlarmLogImages(added, mUid, localAlarmLogInfo.imgMap);
        localAlarmLogInfo.localAlarmInfos.addAll(added);
    }
}
