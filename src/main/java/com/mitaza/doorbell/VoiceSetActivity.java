/*
 * Loads and saves the doorbell's input and output volume through the camera's IO-control channel.
 * onCreate disables both seek bars, posts runnable to run after 3000 ms and sends a GET request
 * for the audio config. The response enables the bars, sets their positions, keeps the whole
 * response in data and sets isGetParam. Seek-bar changes update inputV, outputV and their labels,
 * and a menu selection patches those two shorts into the kept response and sends it back as a SET
 * request.
 */
package com.mitaza.doorbell;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;
import com.tutk.extcmd.ZILINKEXTCMD;
import com.mitaza.doorbell.modle.SendCamAsyTask;

public class VoiceSetActivity extends BaseActivity implements BaseActivity.CamCtrlData {

	private SeekBar inputVSeekBar, outputVSeekBar;
	private TextView  inputVText, outputVText ;
	/**
	 * Set by the GET response; until then a menu selection sends nothing, which also keeps data
	 * from being used while still null.
	 */
	private boolean isGetParam;
	private short inputV, outputV;
	/**
	 * Whole GET response; a save patches bytes 268 to 271 and resends everything from offset 24
	 * on, so fields other than the two volumes go back unchanged.
	 */
	private byte[] data;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voice_set);
		inputVSeekBar = (SeekBar)findViewById(R.id.sb_input_volume);
		inputVText = (TextView)findViewById(R.id.tx_input_volume);
		outputVSeekBar = (SeekBar)findViewById(R.id.sb_output_volume);
		outputVText = (TextView)findViewById(R.id.tx_output_volume);
		// Bars stay disabled until the device's current volumes arrive.
		inputVSeekBar.setEnabled(false);
		outputVSeekBar.setEnabled(false);

		// Only with a bound camera; the matching response handler calls removeHandlerCallBack on
		// the runnable posted here.
		if (myCamera != null) {
			showProgressDialog(this, R.string.tips_get_info);
			((DoorBellApp) getApplication()).handler.postDelayed(runnable, 3000);
			new SendCamAsyTask(myCamera, ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_REQ)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(
							ZILINKEXTCMD.MITAZA_DBELL_GET_PARAMS,
							ZILINKEXTCMD.MITAZA_DBELL_PARAMS_AUDIOCFG, null));
		}

		inputVSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Stored as short to match the two-byte field it is written into on save; the
				// label shows the same number.
				inputV = (short) progress;
				inputVText.setText(inputV+"");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

        outputVSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				outputV = (short) progress;
				outputVText.setText(outputV+"");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	@Override
	public void showBackUp(Toolbar toolbar, ActionBar actionBar) {
		toolbar.setTitle("");
		((TextView)toolbar.findViewById(R.id.title)).setText(R.string.voice_set);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.mipmap.ic_ab_up_white);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeHandlerCallBack(runnable);
				finish();
			}
		});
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
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item triggers the save, since the item id is not checked.
		if (isGetParam && myCamera != null) {
			// Each volume's two bytes go back at the offsets it was read from, 268 for input and
			// 270 for output.
			byte[] inputVs = Packet.shortToByteArray_Little(inputV);
			byte[] outputVs = Packet.shortToByteArray_Little(outputV);
			data[268] = inputVs[0];
			data[269] = inputVs[1];
			data[270] = outputVs[0];
			data[271] = outputVs[1];
			// Drops the first 24 bytes of the response, so byte 268 of data becomes byte 244 of
			// temData.
			byte[] temData = new byte[data.length - 24];
			System.arraycopy(data, 24, temData, 0, temData.length);
			new SendCamAsyTask(myCamera, ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_REQ)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(
							ZILINKEXTCMD.MITAZA_DBELL_SET_PARAMS,
							ZILINKEXTCMD.MITAZA_DBELL_PARAMS_AUDIOCFG, temData
					));
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType, int cmd, int subCmd, byte[] data) {

		// Responses from other cameras are ignored.
		if (camera == myCamera) {
			if (avIOCtrlMsgType == ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_RESP
					&& cmd == ZILINKEXTCMD.MITAZA_DBELL_GET_PARAMS
					&& subCmd == ZILINKEXTCMD.MITAZA_DBELL_PARAMS_AUDIOCFG) {// 获取
				removeHandlerCallBack(runnable);
				inputVSeekBar.setEnabled(true);
				outputVSeekBar.setEnabled(true);
				// Two-byte little-endian values at offsets 268 and 270 of the full response;
				// setProgress fires the listeners, which set the labels as well.
				inputV = Packet.byteArrayToShort_Little(data, 268);
				outputV = Packet.byteArrayToShort_Little(data, 270);
				inputVSeekBar.setProgress(inputV);
				outputVSeekBar.setProgress(outputV);
				inputVText.setText(inputV+"");
				outputVText.setText(outputV+"");
				isGetParam = true;
				// Kept for onOptionsItemSelected to patch; each later GET response replaces it.
				this.data = data;
			} else if (avIOCtrlMsgType == ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_RESP
					&& cmd == ZILINKEXTCMD.MITAZA_DBELL_SET_PARAMS
					&& subCmd == ZILINKEXTCMD.MITAZA_DBELL_PARAMS_AUDIOCFG) {// 设置
				removeHandlerCallBack(runnable);
				// Result is a little-endian int at byte offset 4; 0 counts as success and any
				// other value as failure.
				int result = Packet.byteArrayToInt_Little(data , 4);
				if (result == 0) {
					Toast.makeText(this, getResources().getString(R.string.tips_set_seccuss), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, getResources().getString(R.string.tips_set_fail), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Clears the pending runnable for the back-key exit too, matching the toolbar navigation
		// path.
		removeHandlerCallBack(runnable);
	}
}
