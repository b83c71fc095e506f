/*
 * Loads and saves a doorbell's system settings over the camera's IO-control channel. onCreate
 * disables every control, shows a progress dialog, posts runnable to run after 10000 ms and sends
 * a GET request. receiveIOCtrlData then fills the radio groups and spinners, enables the controls
 * and sets isGetParam. Listeners copy each user choice into voiceEnable, configEnable,
 * liveviewTime, talkTime and talkWaitTime, which onOptionsItemSelected packs into a SET request,
 * but only after isGetParam is true. A successful SET sends a fresh GET, and reboot and factory
 * reset each need a confirmation dialog before their own request goes out.
 */
package com.mitaza.doorbell;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;
import com.tutk.extcmd.ZILINKEXTCMD;
import com.mitaza.doorbell.modle.SendCamAsyTask;

public class SystemSetActivity extends BaseActivity implements BaseActivity.CamCtrlData {

	private RadioGroup voicerPompt, cfgMode;
	private RadioButton voicerPomptOpen, voicerPomptColse, cfgModeOpen, cfgModeColse;
	private Spinner monitorTime, callTime, callWaitTime;
	private Button restartBell, factoryReset;
	/**
	 * Becomes true on the first matching GET response; until then onOptionsItemSelected sends
	 * nothing, so the zero defaults below are not written to the device.
	 */
	private boolean isGetParam;

	/**
	 * Spinner values: entry i holds i + 10, so the 291 entries span 10 to 300 and the 51 wait
	 * entries span 10 to 60.
	 */
	private Integer[] liveViewTimes = new Integer[291];
	private Integer[] talkTimes = new Integer[291];
	private Integer[] talkWaitTimes = new Integer[51];

	/**
	 * Current choices that the save request sends; the spinner and radio-group listeners keep them
	 * in step with the screen.
	 */
	private int liveviewTime, talkTime, talkWaitTime;
	private int voiceEnable, configEnable;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_set);
		// initUI runs before the request so the views and listeners exist by the time the response
		// is handled.
		initUI();
		if (myCamera != null) {
			// Only with a bound camera; each matching response handler calls removeHandlerCallBack
			// on the runnable posted here.
			showProgressDialog(this, R.string.tips_get_info);
			((DoorBellApp) getApplication()).handler.postDelayed(runnable, 10000);
			new SendCamAsyTask(myCamera, ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_REQ)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.MITAZA_DBELL_GET_PARAMS, ZILINKEXTCMD.MITAZA_DBELL_PARAMS_SYSTEMCFG, null));
		}
	}

	private void initUI() {
		voicerPompt = (RadioGroup) findViewById(R.id.voice_prompt_radio);
		voicerPomptOpen = (RadioButton) findViewById(R.id.voice_prompt_open);
		voicerPomptColse = (RadioButton) findViewById(R.id.voice_prompt_close);

		cfgMode = (RadioGroup) findViewById(R.id.cfg_mode_radio);
		cfgModeOpen = (RadioButton) findViewById(R.id.cfg_mode_open);
		cfgModeColse = (RadioButton) findViewById(R.id.cfg_mode_close);

		monitorTime = (Spinner) findViewById(R.id.monitor_length_spinner);
		callTime = (Spinner) findViewById(R.id.call_length_spinner);
		callWaitTime = (Spinner) findViewById(R.id.call_wait_length_spinner);

		restartBell = (Button) findViewById(R.id.restart_bell);
		factoryReset = (Button) findViewById(R.id.factory_reset);

		// Everything starts disabled so nothing can be edited or saved before the device's current
		// settings are shown.
		voicerPompt.setEnabled(false);
		cfgMode.setEnabled(false);
		voicerPomptOpen.setEnabled(false);
		voicerPomptColse.setEnabled(false);
		cfgModeOpen.setEnabled(false);
		cfgModeColse.setEnabled(false);
		monitorTime.setEnabled(false);
		callTime.setEnabled(false);
		callWaitTime.setEnabled(false);
		restartBell.setEnabled(false);

		// 增加时间选择失效的方法
		monitorTime.setFocusable(false);
		callTime.setFocusable(false);
		callWaitTime.setFocusable(false);

		factoryReset.setEnabled(false);
		// 为spinner 注册适配器
		for (int i = 0; i <= 290; i++) {
			if (i <= 50) {
				talkWaitTimes[i] = i + 10;
			}
			liveViewTimes[i] = i + 10;
		}
		// talkTimes now refers to the same array as liveViewTimes, so the monitor and call
		// spinners share one set of values, 10 to 300.
		talkTimes = liveViewTimes;
		monitorTime.setAdapter(new ArrayAdapter<Integer>(this, R.layout.support_simple_spinner_dropdown_item,
				liveViewTimes));
		callTime.setAdapter(new ArrayAdapter<Integer>(this, R.layout.support_simple_spinner_dropdown_item,
				talkTimes));
		callWaitTime.setAdapter(new ArrayAdapter<Integer>(this, R.layout.support_simple_spinner_dropdown_item,
				talkWaitTimes));
		// 设置监听器      对时间的手动设置
		monitorTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position maps straight back to a value: position 35 gives 45.
				liveviewTime = liveViewTimes[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		callTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				talkTime = talkTimes[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		callWaitTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Reads liveViewTimes, which holds the same i + 10 as talkWaitTimes for positions
				// 0..50, so position 5 gives 15 either way.
				talkWaitTime = liveViewTimes[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// The listeners overwrite these zeros whenever a spinner selection changes, including
		// selections made while handling the GET response.
		liveviewTime = 0;
		talkTime = 0;
		talkWaitTime = 0;

		voicerPompt.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The open button maps to 1 and the close button to 0; any other id leaves
				// voiceEnable unchanged.
				if (voicerPomptOpen.getId() == checkedId)
					voiceEnable = 1;
				else if (voicerPomptColse.getId() == checkedId)
					voiceEnable = 0;
			}
		});
		cfgMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Same 1/0 mapping as the voice prompt group, stored in configEnable.
				if (cfgModeOpen.getId() == checkedId)
					configEnable = 1;
				else if (cfgModeColse.getId() == checkedId)
					configEnable = 0;
			}
		});

		restartBell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// showDialog treats ctrType 1 as reboot and any other value as factory reset.
				showDialog(1, R.string.reboot_device, R.string.tips_device_restart);
			}
		});

		factoryReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(2, R.string.factory_reset, R.string.tips_device_factory);
			}
		});
	}

	@Override
	public void showBackUp(Toolbar toolbar, ActionBar actionBar) {
		// The default title is blanked because the text goes into the toolbar's own title
		// TextView.
		toolbar.setTitle("");
		((TextView) toolbar.findViewById(R.id.title)).setText(R.string.system_set);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.mipmap.ic_ab_up_white);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the pending runnable before finishing so it is not left queued on the
				// application handler.
				removeHandlerCallBack(runnable);
				finish();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item triggers the save, since the item id is not checked; all five values are
		// packed together by ZILINKDBELLDATASYSTEMCFG.parseContent.
		if (isGetParam && myCamera != null) {
			new SendCamAsyTask(myCamera, ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_REQ)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(
							ZILINKEXTCMD.MITAZA_DBELL_SET_PARAMS,
							ZILINKEXTCMD.MITAZA_DBELL_PARAMS_SYSTEMCFG,
							ZILINKEXTCMD.ZILINKDBELLDATASYSTEMCFG.parseContent(voiceEnable, configEnable,
									liveviewTime, talkTime, talkWaitTime)));
		}
		return super.onOptionsItemSelected(item);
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

		// Responses from other cameras are ignored; each branch matches on message type and
		// command, and parameter branches also match the sub-command.
		if (myCamera == camera) {
			if (avIOCtrlMsgType == ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_RESP
					&& cmd == ZILINKEXTCMD.MITAZA_DBELL_GET_PARAMS
					&& subCmd == ZILINKEXTCMD.MITAZA_DBELL_PARAMS_SYSTEMCFG) {// 获取
				removeHandlerCallBack(runnable);

				// Little-endian ints at byte offsets 24 and 28; a value other than 0 or 1 leaves
				// that radio group as it was.
				int voiceEnable = Packet.byteArrayToInt_Little(data, 24);
				int configEnable = Packet.byteArrayToInt_Little(data, 28);
		
				if (voiceEnable == 1) {
					// check() fires the group's change listener, so the voiceEnable field follows
					// the device value.
					voicerPompt.check(voicerPomptOpen.getId());
				} else if (voiceEnable == 0) {
					voicerPompt.check(voicerPomptColse.getId());
				}
		
				if (configEnable == 1) {
					cfgMode.check(cfgModeOpen.getId());
				} else if (configEnable == 0) {
					cfgMode.check(cfgModeColse.getId());
				}
				// The times come from deviceInfo.timeInfo rather than this response; these locals
				// shadow the fields, which change only through the spinner listeners.
				int liveviewTime = deviceInfo.timeInfo.liveTime;
				int talkTime = deviceInfo.timeInfo.talkTime;
				int talkWaitTime = deviceInfo.timeInfo.talkWaitTime;
				// Index is value − 10 to match the arrays, e.g. 45 selects position 35; an
				// out-of-range value keeps the current selection.
				if (liveviewTime >= 10 && liveviewTime <= 300)
					monitorTime.setSelection(liveviewTime - 10);
				if (talkTime >= 10 && talkTime <= 300)
					callTime.setSelection(talkTime - 10);
				if (talkWaitTime >= 10 && talkWaitTime <= 60)
					callWaitTime.setSelection(talkWaitTime - 10);

				// Editing and the reboot and reset buttons are unlocked only once the current
				// values are on screen.
				voicerPompt.setEnabled(true);
				cfgMode.setEnabled(true);
				voicerPomptOpen.setEnabled(true);
				voicerPomptColse.setEnabled(true);
				cfgModeOpen.setEnabled(true);
				cfgModeColse.setEnabled(true);
				callTime.setEnabled(true);
				callWaitTime.setEnabled(true);
				monitorTime.setEnabled(true);
				restartBell.setEnabled(true);
				factoryReset.setEnabled(true);
				// 增加时间选择框的方法
				monitorTime.setFocusable(true);
				callTime.setFocusable(true);
				callWaitTime.setFocusable(true);

				isGetParam = true;
			} else if (avIOCtrlMsgType == ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_RESP
					&& cmd == ZILINKEXTCMD.MITAZA_DBELL_SET_PARAMS
					&& subCmd == ZILINKEXTCMD.MITAZA_DBELL_PARAMS_SYSTEMCFG) {// 设置值
				removeHandlerCallBack(runnable);
				// Result is a little-endian int at byte offset 4; 0 counts as success and any
				// other value as failure.
				int result = Packet.byteArrayToInt_Little(data, 4);
				if (result == 0) {
					Toast.makeText(this, getResources().getString(R.string.tips_set_seccuss), Toast.LENGTH_SHORT).show();
					// Reads the settings again after a successful save so the screen reflects what
					// the device now holds.
					new SendCamAsyTask(myCamera, ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_REQ)
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(
											ZILINKEXTCMD.MITAZA_DBELL_GET_PARAMS,
											ZILINKEXTCMD.MITAZA_DBELL_PARAMS_SYSTEMCFG, null));
				} else {
					Toast.makeText(this, getResources().getString(R.string.tips_set_fail), Toast.LENGTH_SHORT).show();
				}
			} else if (avIOCtrlMsgType == ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_RESP && cmd == ZILINKEXTCMD.MITAZA_DBELL_REBOOT_DEV) {// 重启
				removeHandlerCallBack(runnable);
				int result = Packet.byteArrayToInt_Little(data, 4);
				if (result == 0) {
					Toast.makeText(this, getResources().getString(R.string.tips_set_seccuss), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, getResources().getString(R.string.tips_set_fail), Toast.LENGTH_SHORT).show();
				}

			} else if (avIOCtrlMsgType == ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_RESP && cmd == ZILINKEXTCMD.MITAZA_DBELL_RESTORE_DEV) {// 恢复出厂设置
				removeHandlerCallBack(runnable);
				int result = Packet.byteArrayToInt_Little(data, 4);
				if (result == 0) {
					Toast.makeText(this, getResources().getString(R.string.tips_set_seccuss), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, getResources().getString(R.string.tips_set_fail), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * On OK, shows a progress dialog, posts runnable to run after 10000 ms and sends the chosen
	 * command with sub-command 0 and no payload, each step only when myCamera is set; Cancel only
	 * dismisses.
	 */
	private void showDialog(final int ctrType, int title, int msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (ctrType == 1) {
					if (myCamera != null) {
						showProgressDialog(SystemSetActivity.this, R.string.tips_rebootting);
						((DoorBellApp) getApplication()).handler.postDelayed(runnable, 10000);
						new SendCamAsyTask(myCamera, ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_REQ)
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT
										.parseContent(ZILINKEXTCMD.MITAZA_DBELL_REBOOT_DEV,
												0, null));
					}
				} else {
					if (myCamera != null) {
						showProgressDialog(SystemSetActivity.this, R.string.tips_factory_set);
						((DoorBellApp) getApplication()).handler.postDelayed(runnable, 10000);
						new SendCamAsyTask(myCamera, ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_REQ)
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT
										.parseContent(ZILINKEXTCMD.MITAZA_DBELL_RESTORE_DEV,
												0, null));
					}
				}
				((DoorBellApp) getApplication()).handler.postDelayed(runnable, 10000);
			}
		});
		builder.setNegativeButton(getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// The dialog is non-blocking; the command is sent from the OK callback, not here.
		builder.show();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Clears the pending runnable for the back-key exit too, matching the toolbar navigation
		// path.
		removeHandlerCallBack(runnable);
	}

}
