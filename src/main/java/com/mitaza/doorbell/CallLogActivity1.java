/*
 * Shows a camera's call log from the local database and from pages the camera sends. onCreate
 * starts the file transfer and calls loadCallLog, whose callback replaces phoneRecords, callLogMap
 * and maxDir with what the database task returns, then requests page 1. receiveIOCtrlData collects
 * every entry of every page into phoneRecordTmp. On the last page it passes the batch back through
 * loadCallLog. quit stops the transfer and writes a snapshot of the records and images to the
 * database off the UI thread.
 */
package com.mitaza.doorbell;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;
import com.tutk.extcmd.ZILINKEXTCMD;
import com.mitaza.doorbell.adpater.CallLogAdapter;
import com.mitaza.doorbell.bean.MyCamera;
import com.mitaza.doorbell.bean.PhoneRecord;
import com.mitaza.doorbell.db.DatabaseManager;
import com.mitaza.doorbell.modle.AddAndQueryCallLogAsyTask;
import com.mitaza.doorbell.modle.SendCamAsyTask;
import com.mitaza.doorbell.uitl.Utils;
import com.mitaza.doorbell.weight.RecyclerViewDivider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallLogActivity1 extends BaseActivity implements BaseActivity.CamCtrlData, BaseActivity.CamRecvFile2 {
    private RecyclerView mRecyclerView;
    private List<PhoneRecord> phoneRecords = new ArrayList<>();
    /**
     * Collects entries across camera pages. It is replaced by a fresh list after the batch is
     * passed on or turns out empty.
     */
    private List<PhoneRecord> phoneRecordTmp = new ArrayList<>();
    private CallLogAdapter logAdapter;
    /**
     * Directory name of the first entry parsed from the camera. It is set once, then handed to the
     * adapter and to updateCallLog in quit.
     */
    private String dir = null;
    /**
     * Replaced by each database result, even when that value is null.
     */
    private String maxDir = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log_layout);

        mRecyclerView = (RecyclerView) findViewById(R.id.log_list);
        // 使用LinearLayoutManager
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        logAdapter = new CallLogAdapter(this, myCamera);
        mRecyclerView.setAdapter(logAdapter);
        mRecyclerView.addItemDecoration(new RecyclerViewDivider(this, 0, 1, R.color.gray));

        // Called directly on the UI thread, before the stored records are requested.
        myCamera.startFile(0);

        // The true flag makes the callback request page 1 only after the database task reports
        // back.
        loadCallLog(phoneRecords, true);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (logAdapter == null) return;
                // Image loading pauses only while the user drags and resumes when the list settles
                // or goes idle.
                if (newState != RecyclerView.SCROLL_STATE_DRAGGING) {
                    logAdapter.setStartReqImg(true);
                } else {
                    logAdapter.setStartReqImg(false);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    @Override
    public void showBackUp(Toolbar toolbar, ActionBar actionBar) {
        toolbar.setTitle("");
        TextView title = (TextView) toolbar.findViewById(R.id.title);
        title.setVisibility(View.VISIBLE);
        title.setText(R.string.call_log_record);
        setSupportActionBar(toolbar);
        // Add a return button
        toolbar.setNavigationIcon(R.mipmap.ic_ab_up_white);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves and stops the transfer before the screen closes; the back key reaches quit
                // through onBackPressed.
                quit();
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        quit();
    }

    @Override
    public void registerIOTCListener() {
        registerIOTCListener(this);
    }

    @Override
    public void unregisterIOTCListener() {
        unregisterIOTCListener(this);
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType, int cmd, int subCmd, byte[] data) {
        // Replies from any camera other than myCamera are ignored.
        if (camera != myCamera) return;
        if (cmd == ZILINKEXTCMD.MITAZA_DBELL_GET_PARAMS && subCmd == ZILINKEXTCMD.MITAZA_DBELL_PARAMS_CALLLOG) {
            // page header at offset 24, entries of 46 bytes each from offset 28
            if (data == null || data.length < 28) return;
            // Bytes 24 to 26 hold the total pages, the current page and the entry count. Each
            // entry has a 31-byte name at pos, the event state at pos+32, a little-endian year at
            // pos+34, and month through second at pos+36 to pos+40.
            byte size = 46;
            byte totalPageNum = data[24];
            byte curPage = data[25];
            byte longNum = data[26];
            byte[] userNames = new byte[32];
            // longNum is a signed byte, so a count of 128 or more reads as negative and no entry
            // is parsed.
            for (int i = 0; i < longNum; i++) {
                int pos = i * size + 28;
                // An entry needs 41 bytes from pos. For i = 1, pos = 46 + 28 = 74, so data must
                // hold at least 115 bytes or parsing stops there.
                if (pos + 41 > data.length) break;
                System.arraycopy(data, pos, userNames, 0, 31);
                PhoneRecord phoneRecord = new PhoneRecord();
                System.arraycopy(data, pos, userNames, 0, 31);
                phoneRecord.usename = Utils.getString(userNames);
                phoneRecord.envntState = data[pos + 32];
                phoneRecord.year = Packet.byteArrayToShort_Little(data, pos + 34);
                phoneRecord.month = data[pos + 36];
                phoneRecord.day = data[pos + 37];
                phoneRecord.hour = data[pos + 38];
                phoneRecord.minute = data[pos + 39];
                phoneRecord.second = data[pos + 40];
                phoneRecord.dir = Utils.getDirNameWithTime(phoneRecord.year, phoneRecord.month, phoneRecord.day, phoneRecord.hour, phoneRecord.minute, phoneRecord.second);
                phoneRecord.datetime = Utils.getDateWidthTime(null, Utils.getDate(null, phoneRecord.year, phoneRecord.month, phoneRecord.day, "-"), Utils.getTime(null, phoneRecord.hour, phoneRecord.minute, phoneRecord.second, ":"));
                // The record's images are expected under DoorBellCallLog, then the camera UID,
                // then its timestamp-based dir, on external storage.
                phoneRecord.path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "DoorBellCallLog" + File.separator + ((MyCamera) camera).getUID() + File.separator + phoneRecord.dir;

                // Only the first parsed entry sets dir, so later pages and later loads never
                // change it.
                if (dir == null) {
                    dir = phoneRecord.dir;
                    logAdapter.setDir(dir);
                }

                // Every parsed entry is kept, with no comparison against the stored records.
                phoneRecordTmp.add(phoneRecord);
            }
            // On the last page, the batch is reversed and stored through loadCallLog with false;
            // an empty batch just gets a fresh list.
            if (totalPageNum == curPage) {
                if (phoneRecordTmp != null && phoneRecordTmp.size() > 0) {
                    Collections.reverse(phoneRecordTmp);
                    loadCallLog(phoneRecordTmp, false);
                } else {
                    phoneRecordTmp = new ArrayList<>();
                }
            } else if (curPage < totalPageNum) {
                // For totalPageNum 3 and curPage 2, page 3 is requested next, and its reply runs
                // this handler again. A curPage above totalPageNum stops paging silently.
                curPage++;
                new SendCamAsyTask(myCamera, ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_REQ).execute(ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.MITAZA_DBELL_GET_PARAMS, ZILINKEXTCMD.MITAZA_DBELL_PARAMS_CALLLOG, ZILINKEXTCMD.ZILINKDBELLCALLLOGCFG.parseContent(curPage)));
            }
        }
    }

    @Override
    public void recvFile(Camera camera, int avChannel, Bitmap bmp, String dir, String path, byte eventType, byte totalNums, byte imgIndex) {
        if (myCamera == camera) {
            // Each image from this camera only redraws the list from the current phoneRecords and
            // callLogMap.
            logAdapter.setList(phoneRecords, callLogMap);
        }
    }

    private void quit() {
        if (myCamera != null) {
            // The image map and the records are copied here, on the UI thread that changes them,
            // so the database write in the background works on a fixed snapshot.
            final Map<String, List<String>> imgMap = new HashMap<>();
            imgMap.putAll(callLogMap);
            final List<PhoneRecord> records = new ArrayList<>(phoneRecords);
            AsyncTask<Void, Void, Void> deleteAsyTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // Runs in the background so the stop, the exit notice and the database write
                    // stay off the UI thread.
                    myCamera.stopFile(0);
                    //通知硬件客户端退出
                    myCamera.sendIOCtrl(0, ZILINKEXTCMD.IOTYPE_USER_IPCAM_EXT_FILESTOP, Packet.intToByteArray_Little(myCamera.getCamIndex()));

                    DatabaseManager dbm = new DatabaseManager(getApplicationContext());
                    dbm.updateCallLog(records, imgMap, dir, deviceInfo.UID);
                    return null;
                }
            };
            deleteAsyTask.execute();
        }
    }

    private void loadCallLog(List<PhoneRecord> phoneRecordList, boolean isSendGetLogCmd) {
        // The task receives phoneRecordList for deviceInfo.UID and reports the stored records,
        // image map and maxDir through the callback below.
        AddAndQueryCallLogAsyTask addAndQueryCallLogAsytask = new AddAndQueryCallLogAsyTask(getApplicationContext(), deviceInfo.UID, phoneRecordList);
        addAndQueryCallLogAsytask.setGetLocalCallLogInfo(new AddAndQueryCallLogAsyTask.GetLocalCallLogInfo() {
            @Override
            public void getLocalCallLogInfo(AddAndQueryCallLogAsyTask.LocalCallLogInfo localCallLogInfo) {
                if (localCallLogInfo != null) {
                    // The fields take the task's objects instead of merging into them, so the
                    // screen shows whatever the database returns for the UID.
                    callLogMap = localCallLogInfo.imgMap;
                    phoneRecords = localCallLogInfo.localPhoneRecords;
                    maxDir = localCallLogInfo.maxDir;

                    // The adapter is refreshed only for a non-empty result. Each record's dir and
                    // date fields are also printed to standard output.
                    if (phoneRecords != null && phoneRecords.size() > 0) {
                        System.out.println("vvvvvvvvvvvvaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
                        for (PhoneRecord phoneRecord : phoneRecords) {
                            System.out.println(phoneRecord.dir + "vvvvvvvvvvvv" + phoneRecord.year + phoneRecord.month + phoneRecord.day + phoneRecord.hour + phoneRecord.minute + phoneRecord.second);
                        }
                        System.out.println("vvvvvvvvvvvvbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb");

                        logAdapter.setList(phoneRecords, callLogMap);
                    }
                }
                if (isSendGetLogCmd && myCamera != null) {
                    byte curPage = 1;
                    // Sent on the thread pool executor so it does not wait behind other AsyncTasks
                    // on the serial executor.
                    new SendCamAsyTask(myCamera, ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_REQ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.MITAZA_DBELL_GET_PARAMS, ZILINKEXTCMD.MITAZA_DBELL_PARAMS_CALLLOG, ZILINKEXTCMD.ZILINKDBELLCALLLOGCFG.parseContent(curPage)));
                }
                // After a camera batch, the temporary list is swapped rather than cleared, so the
                // list handed to the task keeps its entries.
                if (!isSendGetLogCmd && phoneRecordTmp != null) {
                    phoneRecordTmp = new ArrayList<>();
                }
            }
        });

        addAndQueryCallLogAsytask.execute();
    }
}
