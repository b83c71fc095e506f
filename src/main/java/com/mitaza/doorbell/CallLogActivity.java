/*
 * Shows a camera's call log by merging records kept in the local database with records paged in
 * from the camera. onCreate asks the camera to start sending files and shows a progress dialog. It
 * then calls loadCallLog, whose callback puts stored records at the front of the list and requests
 * page 1. receiveIOCtrlData parses each page, keeps only entries newer than maxDir in
 * phoneRecordTmp, and asks for the next page until the last one arrives. The batch then goes back
 * through loadCallLog to be stored and shown, and quit stops the transfer and writes a snapshot
 * back to the database.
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
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;
import com.tutk.extcmd.ZILINKEXTCMD;
import com.mitaza.doorbell.adpater.CallLogAdapter;
import com.mitaza.doorbell.bean.MyCamera;
import com.mitaza.doorbell.bean.PhoneRecord;
import com.mitaza.doorbell.db.DatabaseManager;
import com.mitaza.doorbell.modle.AddAndQueryCallLogAsyTask1;
import com.mitaza.doorbell.modle.SendCamAsyTask;
import com.mitaza.doorbell.uitl.Utils;
import com.mitaza.doorbell.weight.RecyclerViewDivider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallLogActivity extends BaseActivity implements BaseActivity.CamCtrlData, BaseActivity.CamRecvFile2 {
    private RecyclerView mRecyclerView;
    /**
     * Records shown in the list, with the newest batch at the front because each batch from the
     * database task is inserted at index 0.
     */
    private List<PhoneRecord> phoneRecords = new ArrayList<>();
    /**
     * Collects parsed records across camera pages until the last page arrives. It is replaced by a
     * new list once the batch has been handed to loadCallLog or turned out empty.
     */
    private List<PhoneRecord> phoneRecordTmp = new ArrayList<>();
    private CallLogAdapter logAdapter;
    /**
     * Lexically smallest record directory name received from the camera so far. It is handed to
     * the adapter and to updateCallLog in quit.
     */
    private String dir = null;
    /**
     * Largest directory name already stored locally, as reported by the database task. Camera
     * entries whose dir does not sort after it are dropped.
     */
    private String maxDir = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log_layout);

        //先请求摄像机开始监听通话记录图片
        AsyncTask<Void, Void, Void> asyTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Called in doInBackground so the camera call does not run on the UI thread.
                myCamera.startFile(0);
                return null;
            }
        };
        asyTask.execute();

        mRecyclerView = (RecyclerView) findViewById(R.id.log_list);
        // 使用LinearLayoutManager
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        logAdapter = new CallLogAdapter(this, myCamera);
        mRecyclerView.setAdapter(logAdapter);
        mRecyclerView.addItemDecoration(new RecyclerViewDivider(this, 0, 1, R.color.gray));

        showProgressDialog(this, R.string.tips_get_info);
        ((DoorBellApp) getApplication()).handler.postDelayed(runnable, 10 * 1000);
        // Stored records load first, and the true flag makes the callback request page 1 only
        // after the database query returns. This way maxDir is known before camera pages are
        // filtered against it.
        loadCallLog(phoneRecords, true);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (logAdapter == null) return;
                // Image requests pause only while the user drags the list and resume once it
                // settles or goes idle.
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
                // Stops the camera transfer and saves the records before the screen closes; the
                // back key does the same through onBackPressed.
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
            // Bytes 24, 25 and 26 hold the total pages, the current page and the entry count.
            // Within an entry, a 31-byte name sits at pos, the event state at pos+32, a
            // little-endian year at pos+34, and month through second at pos+36 to pos+40.
            byte size = 46;
            byte totalPageNum = data[24];
            byte curPage = data[25];
            byte longNum = data[26];
            // userNames is reused for every entry, and each copy fills bytes 0 to 30 only, so byte
            // 31 stays zero.
            byte[] userNames = new byte[32];
            // longNum is a signed byte, so a count of 128 or more reads as negative and the loop
            // does not run.
            for (int i = 0; i < longNum; i++) {
                int pos = i * size + 28;
                // An entry needs 41 bytes from pos. For i = 2, pos = 2 * 46 + 28 = 120, so data
                // must hold at least 161 bytes or parsing stops at that entry.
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
                // dir is built from the timestamp and is what gets compared against dir and
                // maxDir. path places the record under DoorBellCallLog, then the camera UID, then
                // dir on external storage.
                phoneRecord.dir = Utils.getDirNameWithTime(phoneRecord.year, phoneRecord.month, phoneRecord.day, phoneRecord.hour, phoneRecord.minute, phoneRecord.second);
                phoneRecord.datetime = Utils.getDateWidthTime(null, Utils.getDate(null, phoneRecord.year, phoneRecord.month, phoneRecord.day, "-"), Utils.getTime(null, phoneRecord.hour, phoneRecord.minute, phoneRecord.second, ":"));
                phoneRecord.path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "DoorBellCallLog" + File.separator + ((MyCamera) camera).getUID() + File.separator + phoneRecord.dir;

                // keep the earliest directory
                if (dir == null || dir.compareTo(phoneRecord.dir) > 0) {
                    dir = phoneRecord.dir;
                    logAdapter.setDir(dir);
                }

                // only records newer than the stored ones
                if (maxDir == null || (maxDir != null && maxDir.compareTo(phoneRecord.dir) < 0)) {
                    phoneRecordTmp.add(phoneRecord);
                }
            }
            // On the last page, the collected entries are reversed and passed to loadCallLog with
            // false, whose callback then swaps in a fresh phoneRecordTmp.
            if (totalPageNum == curPage) {
                if (phoneRecordTmp != null && phoneRecordTmp.size() > 0) {
                    Collections.reverse(phoneRecordTmp);
                    loadCallLog(phoneRecordTmp, false);
                } else {
                    phoneRecordTmp = new ArrayList<>();
                }
            } else if (curPage < totalPageNum) {
                curPage++;
                new SendCamAsyTask(myCamera, ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_REQ).execute(ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.MITAZA_DBELL_GET_PARAMS, ZILINKEXTCMD.MITAZA_DBELL_PARAMS_CALLLOG, ZILINKEXTCMD.ZILINKDBELLCALLLOGCFG.parseContent(curPage)));
            }
        }
    }

    @Override
    public void recvFile(Camera camera, int avChannel, Bitmap bmp, String dir, String path, byte eventType, byte totalNums, byte imgIndex) {
        if (myCamera == camera) {
            // Any image from this camera only redraws the list from phoneRecords and callLogMap;
            // the bitmap and the other arguments are not read here.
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
                    // Both camera calls and the database write run in the background task. The
                    // write saves the copied records, the image map and dir under deviceInfo.UID.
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

    /**
     * isSendGetLogCmd is true only for the first load from onCreate, which then requests page 1.
     * It is false when new camera records are stored, and the temporary list then starts anew.
     */
    private void loadCallLog(List<PhoneRecord> phoneRecordList, boolean isSendGetLogCmd) {
        // The task is given phoneRecordList for deviceInfo.UID and reports back the local records,
        // the image map and maxDir through the callback set below.
        AddAndQueryCallLogAsyTask1 addAndQueryCallLogAsytask = new AddAndQueryCallLogAsyTask1(getApplicationContext(), deviceInfo.UID, phoneRecordList);
        addAndQueryCallLogAsytask.setGetLocalCallLogInfo(new AddAndQueryCallLogAsyTask1.GetLocalCallLogInfo() {
            @Override
            public void getLocalCallLogInfo(AddAndQueryCallLogAsyTask1.LocalCallLogInfo localCallLogInfo) {
                if (localCallLogInfo != null) {
                    // An empty local result leaves phoneRecords, callLogMap, maxDir and the
                    // progress dialog as they were.
                    if (localCallLogInfo.localPhoneRecords.size() > 0) {
                        if (localCallLogInfo.imgMap.size() > 0) {
                            callLogMap.putAll(localCallLogInfo.imgMap);
                        }
                        if (localCallLogInfo.localPhoneRecords.size() > 0) {
                            // Each returned batch is placed ahead of the existing records, so
                            // later batches appear above earlier ones.
                            phoneRecords.addAll(0, localCallLogInfo.localPhoneRecords);
                        }
                        // maxDir only changes on a non-empty value, so an empty result keeps the
                        // previous filter.
                        if (!TextUtils.isEmpty(localCallLogInfo.maxDir)) {
                            maxDir = localCallLogInfo.maxDir;
                        }

                        colseProgressDialog();
                        logAdapter.setList(phoneRecords, callLogMap);
                    }
                }
                // The page-1 request goes to the thread pool executor, so it does not queue behind
                // other AsyncTasks on the default serial executor.
                if (isSendGetLogCmd && myCamera != null) {
                    byte curPage = 1;
                    new SendCamAsyTask(myCamera, ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_REQ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.MITAZA_DBELL_GET_PARAMS, ZILINKEXTCMD.MITAZA_DBELL_PARAMS_CALLLOG, ZILINKEXTCMD.ZILINKDBELLCALLLOGCFG.parseContent(curPage)));
                }
                // The list is replaced rather than cleared, so the list object already handed to
                // the task keeps its records.
                if (!isSendGetLogCmd && phoneRecordTmp != null) {
                    phoneRecordTmp = new ArrayList<>();
                }
            }
        });

        addAndQueryCallLogAsytask.execute();
    }
}
