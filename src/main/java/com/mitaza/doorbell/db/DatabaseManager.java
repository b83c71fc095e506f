package com.mitaza.doorbell.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mitaza.doorbell.R;
import com.mitaza.doorbell.bean.AlarmInfo;
import com.mitaza.doorbell.bean.DeviceInfo;
import com.mitaza.doorbell.bean.PhoneRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The app's database: the saved doorbells, the call and alarm logs fetched from them and the
 * pictures received for each log record.
 * Callers make a new instance each time, so every method takes the one lock before it opens the
 * database and closes it again when done.
 */
public class DatabaseManager extends SQLiteOpenHelper {
    private static final String DB_NAME = "doorbell.db";
    private static final int DB_VERSION = 1;
    private static final Object LOCK = new Object();

    public static final String TABLE_DEVICE = "device";
    public static final String TABLE_CALL_LOG = "call_log_record";
    public static final String TABLE_ALARM_LOG = "alarm_log_record";
    public static final String TABLE_LOG_IMG = "log_img";

    /** log_type of a picture, as LogImgViewActivity's extra logType: 1 call, 2 alarm. */
    public static final int LOG_TYPE_CALL = 1;
    public static final int LOG_TYPE_ALARM = 2;

    public DatabaseManager(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_DEVICE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "dev_nickname TEXT, dev_uid TEXT, dev_name TEXT, dev_pwd TEXT, "
                + "view_acc TEXT, view_pwd TEXT, event_notification INTEGER, camera_channel INTEGER)");
        // One row per record of a doorbell: dir (yyyyMMdd_HHmmss) is the record's key.
        db.execSQL("CREATE TABLE " + TABLE_CALL_LOG + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "dev_uid TEXT, dir TEXT, log_name TEXT, log_stu INTEGER, path TEXT, log_date_time TEXT, "
                + "UNIQUE (dev_uid, dir))");
        db.execSQL("CREATE TABLE " + TABLE_ALARM_LOG + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "dev_uid TEXT, dir TEXT, event_type INTEGER, path TEXT, log_date_time TEXT, "
                + "UNIQUE (dev_uid, dir))");
        // img_path is the "file://" address the log screens show.
        db.execSQL("CREATE TABLE " + TABLE_LOG_IMG + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "log_type INTEGER, dev_uid TEXT, dir TEXT, img_path TEXT, "
                + "UNIQUE (log_type, dev_uid, dir, img_path))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Stores a doorbell and returns its row id (-1 on failure).
     */
    public long addDevice(String nickname, String uid, String name, String pwd, String acc, String viewPwd,
                          int eventNotification, int channel) {
        synchronized (LOCK) {
            SQLiteDatabase db = getWritableDatabase();
            long id = db.insert(TABLE_DEVICE, null,
                    deviceValues(nickname, uid, name, pwd, acc, viewPwd, eventNotification, channel));
            close();
            return id;
        }
    }

    public void updateDeviceInfoByDBID(long dbid, String uid, String nickname, String name, String pwd,
                                       String acc, String viewPwd, int eventNotification, int channel) {
        synchronized (LOCK) {
            SQLiteDatabase db = getWritableDatabase();
            db.update(TABLE_DEVICE, deviceValues(nickname, uid, name, pwd, acc, viewPwd, eventNotification, channel),
                    "_id = ?", new String[]{String.valueOf(dbid)});
            close();
        }
    }

    public void removeDeviceByDBID(long dbid) {
        synchronized (LOCK) {
            SQLiteDatabase db = getWritableDatabase();
            db.delete(TABLE_DEVICE, "_id = ?", new String[]{String.valueOf(dbid)});
            close();
        }
    }

    /**
     * The saved doorbells in the order they were added. UUID is left null: the caller takes it
     * from the MyCamera it makes for each.
     */
    public List<DeviceInfo> getDeviceList() {
        List<DeviceInfo> list = new ArrayList<DeviceInfo>();
        synchronized (LOCK) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query(TABLE_DEVICE, new String[]{"_id", "dev_nickname", "dev_uid",
                            "view_acc", "view_pwd", "event_notification", "camera_channel"},
                    null, null, null, null, "_id asc");
            while (cursor.moveToNext()) {
                list.add(new DeviceInfo(cursor.getLong(0), null, cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4), R.string.connstus_connecting,
                        cursor.getInt(5), cursor.getInt(6), null));
            }
            cursor.close();
            close();
        }
        return list;
    }

    private ContentValues deviceValues(String nickname, String uid, String name, String pwd, String acc,
                                       String viewPwd, int eventNotification, int channel) {
        ContentValues values = new ContentValues();
        values.put("dev_nickname", nickname);
        values.put("dev_uid", uid);
        values.put("dev_name", name);
        values.put("dev_pwd", pwd);
        values.put("view_acc", acc);
        values.put("view_pwd", viewPwd);
        values.put("event_notification", eventNotification);
        values.put("camera_channel", channel);
        return values;
    }

    /**
     * Stores the call records of doorbell uid not stored yet and returns the ones it added, in the
     * order given.
     */
    public List<PhoneRecord> addCallLog(List<PhoneRecord> records, String uid) {
        List<PhoneRecord> added = new ArrayList<PhoneRecord>();
        synchronized (LOCK) {
            SQLiteDatabase db = getWritableDatabase();
            for (PhoneRecord record : records) {
                if (insertCallLog(db, record, uid) != -1) {
                    added.add(record);
                }
            }
            close();
        }
        return added;
    }

    /**
     * Stores the alarm records of doorbell uid not stored yet and returns the ones it added, in
     * the order given.
     */
    public List<AlarmInfo> addAlarmLog(List<AlarmInfo> records, String uid) {
        List<AlarmInfo> added = new ArrayList<AlarmInfo>();
        synchronized (LOCK) {
            SQLiteDatabase db = getWritableDatabase();
            for (AlarmInfo record : records) {
                if (insertAlarmLog(db, record, uid) != -1) {
                    added.add(record);
                }
            }
            close();
        }
        return added;
    }

    /**
     * Saves the call log of doorbell uid as the screen leaves it: every record (those not stored
     * yet are added) and the pictures imgMap holds for it (by dir). dir is the earliest record the
     * doorbell still listed; older records get no pictures any more, so only records from dir on
     * are looked up (null: all).
     */
    public void updateCallLog(List<PhoneRecord> records, Map<String, List<String>> imgMap, String dir, String uid) {
        if (records == null) {
            return;
        }
        synchronized (LOCK) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                for (PhoneRecord record : records) {
                    insertCallLog(db, record, uid);
                    if (dir == null || dir.compareTo(record.dir) <= 0) {
                        insertImages(db, LOG_TYPE_CALL, uid, record.dir, imgMap);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            close();
        }
    }

    /**
     * The same as updateCallLog for the alarm log.
     */
    public void updateAlarmLog(List<AlarmInfo> records, Map<String, List<String>> imgMap, String dir, String uid) {
        if (records == null) {
            return;
        }
        synchronized (LOCK) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                for (AlarmInfo record : records) {
                    insertAlarmLog(db, record, uid);
                    if (dir == null || dir.compareTo(record.dir) <= 0) {
                        insertImages(db, LOG_TYPE_ALARM, uid, record.dir, imgMap);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            close();
        }
    }

    /**
     * The stored call records of doorbell uid, newest first; their pictures go into imgMap by dir
     * and each record's sheet is its number of pictures.
     */
    public List<PhoneRecord> getCallLog(String uid, Map<String, List<String>> imgMap) {
        List<PhoneRecord> list = new ArrayList<PhoneRecord>();
        synchronized (LOCK) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query(TABLE_CALL_LOG, new String[]{"dir", "log_name", "log_stu", "path",
                    "log_date_time"}, "dev_uid = ?", new String[]{uid}, null, null, "dir desc");
            while (cursor.moveToNext()) {
                PhoneRecord record = new PhoneRecord();
                record.dir = cursor.getString(0);
                record.usename = cursor.getString(1);
                record.envntState = (byte) cursor.getInt(2);
                record.path = cursor.getString(3);
                record.datetime = cursor.getString(4);
                list.add(record);
            }
            cursor.close();
            for (PhoneRecord record : list) {
                record.sheet = queryImages(db, LOG_TYPE_CALL, uid, record.dir, imgMap);
            }
            close();
        }
        return list;
    }

    /**
     * The stored alarm records of doorbell uid, newest first, as getCallLog.
     */
    public List<AlarmInfo> getAlarmLog(String uid, Map<String, List<String>> imgMap) {
        List<AlarmInfo> list = new ArrayList<AlarmInfo>();
        synchronized (LOCK) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query(TABLE_ALARM_LOG, new String[]{"dir", "event_type", "path",
                    "log_date_time"}, "dev_uid = ?", new String[]{uid}, null, null, "dir desc");
            while (cursor.moveToNext()) {
                AlarmInfo record = new AlarmInfo();
                record.dir = cursor.getString(0);
                record.eventType = cursor.getInt(1);
                record.path = cursor.getString(2);
                record.datetime = cursor.getString(3);
                list.add(record);
            }
            cursor.close();
            for (AlarmInfo record : list) {
                record.sheet = queryImages(db, LOG_TYPE_ALARM, uid, record.dir, imgMap);
            }
            close();
        }
        return list;
    }

    /**
     * Puts the stored pictures of the given call records into imgMap and sets their sheet.
     */
    public void getCallLogImages(List<PhoneRecord> records, String uid, Map<String, List<String>> imgMap) {
        synchronized (LOCK) {
            SQLiteDatabase db = getReadableDatabase();
            for (PhoneRecord record : records) {
                record.sheet = queryImages(db, LOG_TYPE_CALL, uid, record.dir, imgMap);
            }
            close();
        }
    }

    /**
     * Puts the stored pictures of the given alarm records into imgMap and sets their sheet.
     */
    public void getAlarmLogImages(List<AlarmInfo> records, String uid, Map<String, List<String>> imgMap) {
        synchronized (LOCK) {
            SQLiteDatabase db = getReadableDatabase();
            for (AlarmInfo record : records) {
                record.sheet = queryImages(db, LOG_TYPE_ALARM, uid, record.dir, imgMap);
            }
            close();
        }
    }

    /**
     * The newest stored dir of doorbell uid's call log (logType 1) or alarm log (2), or null.
     */
    public String getMaxDir(int logType, String uid) {
        String maxDir = null;
        synchronized (LOCK) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query(logType == LOG_TYPE_CALL ? TABLE_CALL_LOG : TABLE_ALARM_LOG,
                    new String[]{"max(dir)"}, "dev_uid = ?", new String[]{uid}, null, null, null);
            if (cursor.moveToFirst()) {
                maxDir = cursor.getString(0);
            }
            cursor.close();
            close();
        }
        return maxDir;
    }

    /** Returns the new row id, or -1 when the record is stored already. */
    private long insertCallLog(SQLiteDatabase db, PhoneRecord record, String uid) {
        ContentValues values = new ContentValues();
        values.put("dev_uid", uid);
        values.put("dir", record.dir);
        values.put("log_name", record.usename);
        values.put("log_stu", record.envntState);
        values.put("path", record.path);
        values.put("log_date_time", record.datetime);
        return db.insertWithOnConflict(TABLE_CALL_LOG, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** Returns the new row id, or -1 when the record is stored already. */
    private long insertAlarmLog(SQLiteDatabase db, AlarmInfo record, String uid) {
        ContentValues values = new ContentValues();
        values.put("dev_uid", uid);
        values.put("dir", record.dir);
        values.put("event_type", record.eventType);
        values.put("path", record.path);
        values.put("log_date_time", record.datetime);
        return db.insertWithOnConflict(TABLE_ALARM_LOG, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** Stores the pictures imgMap holds for record dir; ones stored already are skipped. */
    private void insertImages(SQLiteDatabase db, int logType, String uid, String dir,
                              Map<String, List<String>> imgMap) {
        List<String> paths = imgMap == null ? null : imgMap.get(dir);
        if (paths == null) {
            return;
        }
        for (String path : paths) {
            ContentValues values = new ContentValues();
            values.put("log_type", logType);
            values.put("dev_uid", uid);
            values.put("dir", dir);
            values.put("img_path", path);
            db.insertWithOnConflict(TABLE_LOG_IMG, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    /** Adds the stored pictures of record dir to imgMap (kept as an ArrayList) and returns their number. */
    private int queryImages(SQLiteDatabase db, int logType, String uid, String dir,
                            Map<String, List<String>> imgMap) {
        Cursor cursor = db.query(TABLE_LOG_IMG, new String[]{"img_path"},
                "log_type = ? AND dev_uid = ? AND dir = ?",
                new String[]{String.valueOf(logType), uid, dir}, null, null, "img_path asc");
        int count = cursor.getCount();
        if (count > 0) {
            List<String> paths = imgMap.get(dir);
            if (paths == null) {
                paths = new ArrayList<String>(3);
                imgMap.put(dir, paths);
            }
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (!paths.contains(path)) {
                    paths.add(path);
                }
            }
        }
        cursor.close();
        return count;
    }
}
