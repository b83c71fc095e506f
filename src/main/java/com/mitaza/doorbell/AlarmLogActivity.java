/*
 * Shows a doorbell's alarm log, merging entries stored on the phone with pages fetched from the
 * camera. onCreate opens the camera's file channel, then loadAlarmLog reads the local log and, in
 * its first callback, asks the camera for page 1. receiveIOCtrlData parses each page, collects
 * type-1 entries sorting after maxDir into alarmInfoTmp, and requests the next page until the
 * last. On the last page the batch goes through loadAlarmLog again, whose callback prepends the
 * entries it reports. quit stops the file channel and writes the list and shared image map to the
 * database; it runs from both the navigation button and back.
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
import com.mitaza.doorbell.adpater.AlarmLogAdapter;
import com.mitaza.doorbell.bean.AlarmInfo;
import com.mitaza.doorbell.bean.MyCamera;
import com.mitaza.doorbell.db.DatabaseManager;
import com.mitaza.doorbell.modle.AddAndQueryAlarmLogAsyTask1;
import com.mitaza.doorbell.modle.SendCamAsyTask;
import com.mitaza.doorbell.uitl.Utils;
import com.mitaza.doorbell.weight.RecyclerViewDivider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlarmLogActivity extends BaseActivity implements BaseActivity
    .CamCtrlData, BaseActivity.CamRecvFile2 {

  /**
   * Entries shown by the adapter; entries reported by the local-log task are inserted at the
   * front.
   */
  private List<AlarmInfo> alarmInfos;

  /**
   * Entries from the current camera fetch that have not yet been handed to loadAlarmLog; it is
   * replaced by a fresh list once a fetch ends.
   */
  private List<AlarmInfo> alarmInfoTmp;

  private AlarmLogAdapter logAdapter;

  private RecyclerView mRecyclerView;

  /**
   * Lexicographically smallest entry directory seen in camera pages; it is passed to the adapter
   * and to the database write in quit.
   */
  private String dir = null;

  /**
   * Set from the local-log callback; camera entries whose dir does not sort after it are skipped.
   */
  private String maxDir = null;

  /**
   * The lists exist before onCreate, so parsing and callbacks never meet null.
   */
  public AlarmLogActivity() {
    alarmInfos = new ArrayList<>();
    alarmInfoTmp = new ArrayList<>();
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.log_layout);

    // startFile(0) runs off the UI thread; the matching stopFile(0) is in quit.
    new AsyncTask<Void, Void, Void>() {

      @Override
      protected Void doInBackground(Void... params) {
        myCamera.startFile(0);
        return null;
      }
    }.execute();

    mRecyclerView = (RecyclerView) findViewById(R.id.log_list);
    mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
    logAdapter = new AlarmLogAdapter(this, myCamera);
    mRecyclerView.setAdapter(logAdapter);
    mRecyclerView.addItemDecoration(new RecyclerViewDivider(this, 0,
        1, R.color.gray));
    // The local-log callback closes this dialog only when it has entries; separately, the runnable
    // is posted to the application handler to run after 10 seconds.
    showProgressDialog(this, R.string.tips_get_info);
    ((DoorBellApp) getApplication()).handler.postDelayed(runnable, 10000);
    // Passing true makes this first load also request page 1 from the camera.
    loadAlarmLog(alarmInfos, true);
    mRecyclerView.addOnScrollListener
        (new RecyclerView.OnScrollListener() {
          @Override
          public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (logAdapter != null) {
              // Image requests pause while the user drags the list and resume when it is idle or
              // settling.
              if (newState != RecyclerView.SCROLL_STATE_DRAGGING) {
                logAdapter.setStartReqImg(true);
              } else {
                logAdapter.setStartReqImg(false);
              }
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
    title.setText(R.string.alarm_log_record);
    setSupportActionBar(toolbar);
    toolbar.setNavigationIcon(R.mipmap.ic_ab_up_white);
    getSupportActionBar().setHomeButtonEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        quit();
        AlarmLogActivity.this.finish();
      }
    });

  }

  @Override
  public void onBackPressed() {
    quit();
    super.onBackPressed();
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
  public void receiveIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType,
                                int cmd, int subCmd, byte[] data) {
    // The identity check drops data from other cameras reaching the same listener.
    if (camera == myCamera) {
      switch (cmd) {
        case ZILINKEXTCMD.MITAZA_DBELL_GET_PARAMS:
          switch (subCmd) {
            case ZILINKEXTCMD.MITAZA_DBELL_PARAMS_ALARMLOG:
              // Each call-log entry is 14 bytes, starting at offset 28
              int size = 14;
              // A packet shorter than the 28-byte header has no usable page fields and is ignored.
              if (data == null || data.length < 28) {
                break;
              }
              // Header bytes 24, 25 and 26 hold the total page count, the current page and the
              // number of entries in this packet.
              byte totalPageNum = data[24];
              byte curPage = data[25];
              byte longNum = data[26];
              for (int i = 0; i < longNum; i++) {
                int pos = 28 + i * size;
                // Each entry reads bytes pos through pos+8, so the loop stops at the first
                // truncated entry: with i = 2, pos = 56 and the packet must be at least 65 bytes
                // long.
                if (pos + 9 > data.length) {
                  break;
                }
                byte eventType = data[pos];
                // Entry layout: type at offset 0, a little-endian year at 2 and 3, then month,
                // day, hour, minute and second in bytes 4 to 8.
                short year = Packet.byteArrayToShort_Little(data, pos + 2);
                byte month = data[pos + 4];
                byte day = data[pos + 5];
                byte hour = data[pos + 6];
                byte minute = data[pos + 7];
                byte second = data[pos + 8];
                // Entries of any other type are skipped.
                if (eventType == 1) {
                  AlarmInfo alarmInfo = new AlarmInfo();
                  alarmInfo.eventType = eventType;
                  alarmInfo.dir = Utils.getDirNameWithTime(year, month, day, hour,
                      minute, second);
                  alarmInfo.datetime = Utils.getDateWidthTime(null, Utils.getDate(null,
                      year, month, day, "-"), Utils.getTime(null, hour, minute, second, ":"));
                  alarmInfo.path = Environment.getExternalStorageDirectory()
                      .getAbsolutePath() + File.separator + "DoorBellAlarmLog" + File.separator
                      + ((MyCamera) camera).getUID() + File.separator + alarmInfo.dir;
                  // By the end, dir holds the smallest directory name among the parsed entries;
                  // the adapter is told each time it gets lower.
                  if (dir == null) {
                    dir = alarmInfo.dir;
                    logAdapter.setDir(dir);
                  } else {
                    int ret = dir.compareTo(alarmInfo.dir);
                    if (ret > 0) {
                      dir = alarmInfo.dir;
                      logAdapter.setDir(dir);
                    }
                  }
                  // With no maxDir every type-1 entry is taken; otherwise only those whose dir
                  // sorts after it.
                  if (maxDir == null || (maxDir != null && maxDir.compareTo(alarmInfo.dir) < 0)) {
                    alarmInfoTmp.add(alarmInfo);
                  }
                }
              }

              // On the last page the collected entries are reversed and merged without asking for
              // another page. If none were collected, the temp list starts anew.
              if (totalPageNum == curPage) {
                if (alarmInfoTmp != null && alarmInfoTmp.size() > 0) {
                  Collections.reverse(alarmInfoTmp);
                  loadAlarmLog(alarmInfoTmp, false);
                } else {
                  alarmInfoTmp = new ArrayList<>();
                }
              } else if (curPage < totalPageNum) {
                // For example, totalPageNum 3 and curPage 1 request page 2; the fetch ends when
                // the camera answers with page 3. A curPage above the total requests nothing more.
                curPage += 1;
                new SendCamAsyTask(myCamera, ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_REQ)
                    .execute(ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(
                        ZILINKEXTCMD.MITAZA_DBELL_GET_PARAMS,
                        ZILINKEXTCMD.MITAZA_DBELL_PARAMS_ALARMLOG, ZILINKEXTCMD
                            .ZILINKDBELLCALLLOGCFG.parseContent(curPage)));
              }
              break;
          }
      }
    }
  }


  @Override
  public void recvFile(Camera camera, int avChannel, Bitmap bmp, String dir, String path, byte
      eventType, byte totalNums, byte imgIndex) {
    if (myCamera == camera) {
      // Each file from this camera re-binds the adapter to the current list and the shared image
      // map; the bitmap and path arguments are not read here.
      logAdapter.setList(alarmInfos, BaseActivity.alarmLogMap);
    }
  }

  private void quit() {
    if (myCamera != null) {
      // The shared image map and the list are copied here, on the UI thread that changes them, so
      // the database write in the background works on a fixed snapshot.
      final Map<String, List<String>> imgMap = new HashMap<>();
      imgMap.putAll(BaseActivity.alarmLogMap);
      final List<AlarmInfo> records = new ArrayList<>(alarmInfos);
      new AsyncTask<Void, Void, Void>() {

        @Override
        protected Void doInBackground(Void... params) {
          // The file channel is stopped and the camera is sent FILESTOP with its camera index as a
          // little-endian int.
          myCamera.stopFile(0);
          myCamera.sendIOCtrl(0, ZILINKEXTCMD.IOTYPE_USER_IPCAM_EXT_FILESTOP, Packet
              .intToByteArray_Little(myCamera.getCamIndex()));
          // Nothing is written when the list is empty; otherwise the snapshot, the image map, the
          // smallest dir and the device UID go to updateAlarmLog.
          if (records.size() > 0) {
            DatabaseManager dbh = new DatabaseManager(getApplicationContext());
            dbh.updateAlarmLog(records, imgMap, dir,
                deviceInfo.UID);
          }
          return null;
        }
      }.execute();
    }
  }

  /**
   * The task receives alarmInfoList with this device's UID and reports back through the callback.
   * isSendGetLogCmd separates the first load, which requests page 1, from merging a finished
   * camera fetch, which resets alarmInfoTmp.
   */
  private void loadAlarmLog(List<AlarmInfo> alarmInfoList, final boolean isSendGetLogCmd) {
    AddAndQueryAlarmLogAsyTask1 addAndQueryAlarmLogAsyTask = new AddAndQueryAlarmLogAsyTask1
        (getApplicationContext(), deviceInfo.UID,
            alarmInfoList);
    addAndQueryAlarmLogAsyTask
        .setGetLocalAlarmLogInfo
            (new AddAndQueryAlarmLogAsyTask1.GetLocalAlarmLogInfo() {
              @Override
              public void getLocalAlarmLogInfo(AddAndQueryAlarmLogAsyTask1.LocalAlarmLogInfo
                                                   localAlarmLogInfo) {
                // With no local entries the list, map, maxDir and progress dialog are left as they
                // were.
                if (localAlarmLogInfo != null && localAlarmLogInfo.localAlarmInfos.size() > 0) {
                  if (localAlarmLogInfo.imgMap.size() > 0) {
                    alarmLogMap.putAll(localAlarmLogInfo.imgMap);
                  }
                  if (localAlarmLogInfo.localAlarmInfos.size() > 0) {
                    // Inserting at index 0 keeps the reported entries ahead of those already
                    // shown.
                    alarmInfos.addAll(0, localAlarmLogInfo.localAlarmInfos);
                  }

                  if (!TextUtils.isEmpty(localAlarmLogInfo.maxDir)) {
                    maxDir = localAlarmLogInfo.maxDir;
                  }
                  colseProgressDialog();
                  logAdapter.setList(alarmInfos, alarmLogMap);
                }


                if (isSendGetLogCmd && myCamera != null) {
                  // Paging from the camera always starts at page 1; receiveIOCtrlData asks for
                  // each following page.
                  byte curPage = 1;
                  new SendCamAsyTask(myCamera, ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_REQ)
                      .execute(ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(
                          ZILINKEXTCMD.MITAZA_DBELL_GET_PARAMS,
                          ZILINKEXTCMD.MITAZA_DBELL_PARAMS_ALARMLOG,
                          ZILINKEXTCMD.ZILINKDBELLCALLLOGCFG
                              .parseContent(curPage)));
                }

                // Clearing the batch after a merge lets the next fetch start from an empty list.
                if (!isSendGetLogCmd && alarmInfoTmp != null) {
                  alarmInfoTmp = new ArrayList<>();
                }
              }
            });
    addAndQueryAlarmLogAsyTask.execute();
  }
}
