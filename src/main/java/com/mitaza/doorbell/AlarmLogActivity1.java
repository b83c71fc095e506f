/*
 * Shows a doorbell camera's alarm log by merging records already stored for the device UID with
 * records the camera reports page by page, in a RecyclerView. onCreate opens the file channel and
 * starts a local load; that load's callback sends the page-1 request. receiveIOCtrlData parses
 * each page reply and asks for the next page until the last one, then passes the buffered records
 * to loadAlarmLog for merging. recvFile redraws the list as files arrive, and quit stops file
 * transfer and writes records and images to the database in the background.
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
import com.mitaza.doorbell.adpater.AlarmLogAdapter;
import com.mitaza.doorbell.bean.AlarmInfo;
import com.mitaza.doorbell.bean.MyCamera;
import com.mitaza.doorbell.db.DatabaseManager;
import com.mitaza.doorbell.modle.AddAndQueryAlarmLogAsyTask;
import com.mitaza.doorbell.modle.SendCamAsyTask;
import com.mitaza.doorbell.uitl.Utils;
import com.mitaza.doorbell.weight.RecyclerViewDivider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlarmLogActivity1 extends BaseActivity implements BaseActivity.CamCtrlData, BaseActivity.CamRecvFile2 {

	private RecyclerView mRecyclerView;

	/**
	 * Rows given to the adapter; each completed local load replaces this list outright instead of
	 * adding to it.
	 */
	private List<AlarmInfo> alarmInfos = new ArrayList<AlarmInfo>();
	/**
	 * Collects parsed records across all reply pages and is only handed on after the last page
	 * arrives.
	 */
	private List<AlarmInfo> alarmInfoTmp = new ArrayList<AlarmInfo>();
	private AlarmLogAdapter logAdapter;
	/**
	 * dir keeps the folder name of the first record parsed in this session and goes to the adapter
	 * and to the database update; maxDir is only assigned from the load result.
	 */
	private String dir = null, maxDir = null;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log_layout);
		registerIOTCListener(this);

		mRecyclerView = (RecyclerView)findViewById(R.id.log_list);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		logAdapter = new AlarmLogAdapter(this, myCamera);
		mRecyclerView.setAdapter(logAdapter);
		//默认添加分隔线
		mRecyclerView.addItemDecoration(new RecyclerViewDivider(this, 0, 
				1, R.color.gray));
		// Channel 0 file transfer is started here and stopped in quit with stopFile(0).
		myCamera.startFile(0);
		// Passing true makes the callback send the page-1 request only after stored records have
		// been loaded, so camera paging starts after the first local result.
		loadAlarmLog(alarmInfos, true);

		mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				if (logAdapter != null) {
					//newState是当前RecyclerView滑动的状态
                    // 手指拖动时暂停请求图片
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        logAdapter.setStartReqImg(false);
                    }else{
                    	logAdapter.setStartReqImg(true);
                    }
				}
			}
			//dx水平滚动距离
			//dy垂直滚动距离
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
			}
		});
	}

	@Override
	public void showBackUp(Toolbar toolbar, ActionBar sAB) {
		toolbar.setTitle("");
		TextView tv = (TextView)toolbar.findViewById(R.id.title);
		tv.setVisibility(View.VISIBLE);
		tv.setText(R.string.alarm_log_record);
		this.setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.mipmap.ic_ab_up_white);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);	
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				quit();
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// quit runs on this path and on the toolbar up button, so the database save starts on
		// either way out.
		quit();
		finish();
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
	public void receiveIOCtrlData(Camera camera, int avChannel,
			int avIOCtrlMsgType, int cmd, int subCmd, byte[] data) {
		if (camera == myCamera) {
			// A reply to the 9002 query; subCmd 11 marks an alarm-log page.
			if (cmd == ZILINKEXTCMD.MITAZA_DBELL_GET_PARAMS) {
				switch (subCmd) {
				case ZILINKEXTCMD.MITAZA_DBELL_PARAMS_ALARMLOG: {
					// A page needs at least 27 bytes because the total page count, current page
					// and record count are read from bytes 24, 25 and 26; shorter replies are
					// dropped.
					if (data == null || data.length < 27) {
						break;
					}
					int offset = 24;
					byte totalPageNum = data[offset++];
					byte curPage = data[offset++];			
					byte longNum = data[offset++];
					// Records start at byte 28 and are 14 bytes apart, and each read uses 9 bytes.
					// For a 56-byte reply, record 0 ends at 37 and record 1 at 51. Record 2 would
					// need 28+28+9=65, so the loop stops there even if the record count is higher.
					for (int i = 0; i < longNum && 28 + (i * 14) + 9 <= data.length; i++) {
						int value = 28+(i * 14);//offset要根据不同的型号跟进数据结构计算，以log中数据的长度答算
						// Byte 0 is the event type and byte 1 is skipped. Next come a
						// little-endian year and one byte each for month, day, hour, minute and
						// second.
						byte eventType = data[value];value += 2;
						short year = Packet.byteArrayToShort_Little(data, value);value += 2;
						byte month = data[value++];
						byte day = data[value++];
						byte hour = data[value++];
						byte minute = data[value++];
						byte second = data[value];
						// Only event type 1 becomes a row; other types are parsed and discarded.
						if (eventType == (byte)1) {
							AlarmInfo alarmInfo = new AlarmInfo();
							alarmInfo.eventType = eventType;
							alarmInfo.dir = Utils.getDirNameWithTime(year, month, day, hour, minute, second);
							String date = Utils.getDate(null, year, month, day, "-");
							String time = Utils.getTime(null, hour, minute, second, ":");
							alarmInfo.datetime = Utils.getDateWidthTime(null, date, time);
							// Local folder for this record's images: external storage, then
							// DoorBellAlarmLog, the camera UID and the record's time-based dir.
							alarmInfo.path = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator
									+"DoorBellAlarmLog"+File.separator+((MyCamera)camera).getUID()+File.separator+alarmInfo.dir;
							if (dir == null) {
								dir = alarmInfo.dir;
								logAdapter.setDir(dir);
							}
							alarmInfoTmp.add(alarmInfo);
						}
					}
					// Equal page numbers mark the last page. The whole buffer is reversed and
					// merged through loadAlarmLog, whose callback then starts a new buffer.
					if (totalPageNum == curPage) {
						if (alarmInfoTmp != null && alarmInfoTmp.size() > 0) {
							Collections.reverse(alarmInfoTmp);
							loadAlarmLog(alarmInfoTmp, false);
						} else {
							// With nothing buffered no local reload is started.
							alarmInfoTmp = new ArrayList<AlarmInfo>();
						}
					} else if (curPage < totalPageNum){
						curPage ++;							
						new SendCamAsyTask(myCamera, ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_REQ).execute(
								ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.MITAZA_DBELL_GET_PARAMS, ZILINKEXTCMD.MITAZA_DBELL_PARAMS_ALARMLOG, ZILINKEXTCMD.ZILINKDBELLCALLLOGCFG.parseContent(curPage)));
					}
				} break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public void recvFile(Camera camera, int avChannel, Bitmap bmp, String dir, String path,
			byte eventType, byte totalNums, byte imgIndex) {		
		if (myCamera == camera) {
			// Each received file redraws the current rows and image map; the bitmap, path and
			// counters passed in are not used here.
			logAdapter.setList(alarmInfos, alarmLogMap);	
		}
	}

	/**
	 * Runs from the toolbar's up button and from onBackPressed.
	 */
	private void quit() {
		if(myCamera != null) {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					// Working on a copy means a later reassignment of alarmLogMap by a load does
					// not change which entries are written.
					Map<String, List<String>> imgMap = new HashMap<String, List<String>>();
					imgMap.putAll(alarmLogMap);
					myCamera.stopFile(0);
					// Besides stopFile, the camera itself is sent a file-stop command carrying its
					// camera index as a little-endian int.
					myCamera.sendIOCtrl(0, ZILINKEXTCMD.IOTYPE_USER_IPCAM_EXT_FILESTOP, Packet.intToByteArray_Little(myCamera.getCamIndex()));
					// No database write happens when no rows were loaded.
					if (alarmInfos != null && alarmInfos.size() > 0) {
						DatabaseManager dbm = new DatabaseManager(getApplicationContext());
						dbm.updateAlarmLog(alarmInfos, imgMap, dir, deviceInfo.UID);							
					}
					return null;
				}
			}.execute();
		}
	}

	/**
	 * Queries the stored log for this UID with alarmInfoList, then replaces alarmInfos,
	 * alarmLogMap and maxDir with the result. When isSendGetLogCmd is true the page-1 request
	 * follows; when it is false, the buffered camera records start anew because they have been
	 * passed to the task.
	 */
	private void loadAlarmLog(List<AlarmInfo> alarmInfoList, final boolean isSendGetLogCmd) {
		AddAndQueryAlarmLogAsyTask addAndQueryAlarmLogAsyTask = 
				new AddAndQueryAlarmLogAsyTask(getApplicationContext(), deviceInfo.UID, alarmInfoList);
		addAndQueryAlarmLogAsyTask.setGetLocalAlarmLogInfo(new AddAndQueryAlarmLogAsyTask.GetLocalAlarmLogInfo() {
			@Override
			public void getLocalAlarmLogInfo(AddAndQueryAlarmLogAsyTask.LocalAlarmLogInfo localAlarmLogInfo) {
				if (localAlarmLogInfo != null) {
					// The load result replaces all three fields. The adapter is only refreshed
					// when at least one record came back, so an empty result leaves the previous
					// rows on screen.
					alarmLogMap = localAlarmLogInfo.imgMap;
					alarmInfos = localAlarmLogInfo.localAlarmInfos;
					maxDir = localAlarmLogInfo.maxDir;
					if (alarmInfos != null && alarmInfos.size() > 0) {
						logAdapter.setList(alarmInfos, alarmLogMap);
					}
				}
				if (isSendGetLogCmd && myCamera != null) {
					byte curPage =1;
					new SendCamAsyTask(myCamera, ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_REQ).execute(
							ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.MITAZA_DBELL_GET_PARAMS, ZILINKEXTCMD.MITAZA_DBELL_PARAMS_ALARMLOG, ZILINKEXTCMD.ZILINKDBELLCALLLOGCFG.parseContent(curPage)));
				}
				if (!isSendGetLogCmd && alarmInfoTmp != null) {
					alarmInfoTmp = new ArrayList<AlarmInfo>();
				}
			}
		});
		addAndQueryAlarmLogAsyTask.execute();
	}
}
