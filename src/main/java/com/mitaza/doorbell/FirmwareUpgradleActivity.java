/*
 * Runs a doorbell firmware upgrade over the local network. On start it asks the doorbell for its
 * device info (816) and, on a pool thread, looks up the doorbell's LAN IP by UID. The 817 reply
 * fills in the current version and enables the Upgrade button. Confirming the upgrade dialog
 * checks the IP and the versions, then connects through UpgradleManager on a pool thread. Status
 * codes passed to CallBack_UpgradeMsgData reach the handler, which shows toasts and, on a
 * successful logon, opens the progress dialog and starts sending the firmware asset.
 */
package com.mitaza.doorbell;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.st_LanSearchInfo2;
import com.mitaza.doorbell.Upgrade.UpgradeFile;
import com.mitaza.doorbell.bean.MyCamera;
import com.mitaza.doorbell.modle.SendCamAsyTask;
import com.mitaza.doorbell.uitl.UpgradleManager;
import com.mitaza.doorbell.weight.NumberProgressBar;

public class FirmwareUpgradleActivity extends BaseActivity implements BaseActivity.CamCtrlData{

	private Button btnUpgradle;
	private EditText tieUpVer , tieCurVer , tieUid;
	/**
	 * Built on a pool thread in onCreate, so it can still be null when the user confirms or when
	 * onDestroy runs; both places check for null.
	 */
	private UpgradleManager upgradleManager ;
	/**
	 * Stays null until the background LAN search finds the doorbell's UID; the confirm dialog
	 * refuses to connect while it is empty.
	 */
	private String ip;
	private boolean isSearching = false;
	
	/**
	 * Holds the progress dialog built by showProgressDialog; hideDialog dismisses it.
	 */
	private AlertDialog dialog;
	/**
	 * Created only when showProgressDialog inflates its layout; progress messages that arrive
	 * before that are dropped by the null checks.
	 */
	private NumberProgressBar upLoadBar,upDateBar;
	private TextView uploadText,updateText;
	/**
	 * Created on the thread that constructs the activity, so messages posted through
	 * CallBack_UpgradeMsgData are handled there, where the views can be touched. msg.what is an
	 * UpgradeFile status code and msg.arg1 is the value passed as nValue.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			byte[] data = bundle.getByteArray("data");
			switch (msg.what) {
			case UpgradeFile.NETCLI_MSG_CONTNET_DOING:
				Toast.makeText(FirmwareUpgradleActivity.this, R.string.tips_netcli_msg_contnet_doing, Toast.LENGTH_SHORT).show();
				break;
			case UpgradeFile.NETCLI_MSG_CONTNET_SUCC:
				Toast.makeText(FirmwareUpgradleActivity.this, R.string.tips_netcli_msg_contnet_succ, Toast.LENGTH_SHORT).show();
				break;
			case UpgradeFile.NETCLI_MSG_CONTNET_FAIL:
				Toast.makeText(FirmwareUpgradleActivity.this, R.string.tips_netcli_msg_contnet_fail, Toast.LENGTH_SHORT).show();
				break;
			// Error codes from here down close the progress dialog before showing their toast; the
			// three connect-state codes above only toast.
			case UpgradeFile.NETCLI_MSG_CREATESOCK_ERR:
				hideDialog();
				Toast.makeText(FirmwareUpgradleActivity.this, R.string.tips_netcli_msg_createsock_err, Toast.LENGTH_SHORT).show();
				break;
			case UpgradeFile.NETCLI_MSG_SELECTSOCK_ERR:
				hideDialog();
				Toast.makeText(FirmwareUpgradleActivity.this, R.string.tips_netcli_msg_selectsock_err, Toast.LENGTH_SHORT).show();
				break;
			case UpgradeFile.NETCLI_MSG_IOCTLSOCK_ERR:
				hideDialog();
				Toast.makeText(FirmwareUpgradleActivity.this, R.string.tips_netcli_msg_ioctlsock_err, Toast.LENGTH_SHORT).show();
				break;
			case UpgradeFile.NETCLI_MSG_GETHOST_ERR:
				hideDialog();
				Toast.makeText(FirmwareUpgradleActivity.this, R.string.tips_netcli_msg_gethost_err, Toast.LENGTH_SHORT).show();
				break;
			case UpgradeFile.NETCLI_MSG_EXEC_DISNET:
				hideDialog();
				Toast.makeText(FirmwareUpgradleActivity.this, R.string.tips_netcli_msg_exec_disnet, Toast.LENGTH_SHORT).show();
				break;
			case UpgradeFile.NETCLI_MSG_ACTI_DISNET:
				hideDialog();
				Toast.makeText(FirmwareUpgradleActivity.this, R.string.tips_netcli_msg_acti_disnet, Toast.LENGTH_SHORT).show();
				break;
			// Logon success is the only path that starts the upload: the current dialog is closed,
			// the progress dialog is built, and then the asset is sent on a pool thread.
			case UpgradeFile.NETCLI_MSG_LOGON_SUCC:
				hideDialog();
				showProgressDialog();
				UpgradleAsyncTask  upgradleAsyncTask = new UpgradleAsyncTask();
				upgradleAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				break;
			case UpgradeFile.NETCLI_MSG_USERPWD_ERR:
				hideDialog();
				Toast.makeText(FirmwareUpgradleActivity.this, R.string.tips_netcli_msg_userpwd_err, Toast.LENGTH_SHORT).show();
				break;
			case UpgradeFile.NETCLI_MSG_LOGON_OTHERERR:
				hideDialog();
				Toast.makeText(FirmwareUpgradleActivity.this, R.string.tips_netcli_msg_logon_othererr, Toast.LENGTH_SHORT).show();
				break;
			// Each progress code sets its bar and its label to the same arg1, so a value of 57
			// shows as "57".
			case UpgradeFile.NETCLI_MSG_UPLOAD_PROGRESS:
				if (upLoadBar != null ){
					upLoadBar.setProgress(msg.arg1);
					uploadText.setText(String.format("%d" , msg.arg1));
				}
				break;
			case UpgradeFile.NETCLI_MSG_UPGRADE_PROGRESS: 
				if (upDateBar != null){
					upDateBar.setProgress(msg.arg1);
					updateText.setText(String.format("%d" , msg.arg1));
				}
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.firmwrare_upgradle);
		
		 tieUid = (EditText) findViewById(R.id.et_id);
		 tieCurVer = (EditText) findViewById(R.id.et_cur_ver);
		 tieUpVer = (EditText) findViewById(R.id.et_up_ver);
		 btnUpgradle = (Button) findViewById(R.id.btn_up);
		 // Stays disabled until the 817 device info reply fills in the current version, so the
		 // version checks run only after the doorbell has reported it.
		 btnUpgradle.setEnabled(false);
		 tieUid.setText(deviceInfo.getUID());
		 // Target version shown to the user; it is the same version that appears in the asset name
		 // sent by UpgradleAsyncTask.
		 tieUpVer.setText("3.2.79.139");
		 
		 // The LAN search blocks, so it runs together with the manager construction on a pool
		 // thread; onPostExecute stores the IP on the main thread, or toasts when none was found.
		 new AsyncTask<Void, Void, String>(){
			 
			 @Override
			 protected String doInBackground(Void... params) {
				 upgradleManager = new UpgradleManager(FirmwareUpgradleActivity.this);
				 return searchIP();
			 }
			 
			@Override
			protected void onPostExecute(String s) {
				if (TextUtils.isEmpty(s)){
					Toast.makeText(FirmwareUpgradleActivity.this , R.string.tips_ip_null , Toast.LENGTH_SHORT).show();
				} else {
					ip = s;
				}
				super.onPostExecute(s);
			}
		 }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		 
		 // The runnable posted with a 10000 ms delay is removed by the 817 branch of
		 // receiveIOCtrlData, by the Back arrow and by onBackPressed, so it runs only when none of
		 // those happens first.
		 if (myCamera != null){
			 showProgressDialog(this, R.string.tips_get_info);
			 app.handler.postDelayed(runnable , 10000);
			 // 816: device info request
			 new SendCamAsyTask(myCamera , 816)
			 .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
		 }
		 
		 btnUpgradle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				showChangePwDialog(FirmwareUpgradleActivity.this);
				
			}
		});
	}
	
	@Override
	public void showBackUp(Toolbar toolbar, ActionBar actionBar) {
		toolbar.setTitle("");
		TextView title = (TextView) toolbar.findViewById(R.id.title);
		title.setText(R.string.firmware_upgrade);
		setSupportActionBar(toolbar);
    	toolbar.setNavigationIcon(R.mipmap.ic_ab_up_white);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Removed before finishing so that the delayed runnable does not fire after the
				// screen is closed.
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

	/**
	 * Scans the LAN and returns the IP of the first entry whose UID equals the device's UID.
	 * Returns null when the scan finds nothing or when no UID matches. Runs on a pool thread from
	 * onCreate.
	 */
	private String searchIP(){
		String ip = null;
		st_LanSearchInfo2[] arrResp = Camera.SearchLAN();
		if(arrResp != null && arrResp.length > 0){
			for(st_LanSearchInfo2 resp : arrResp){
				String UID = new String(resp.UID);
				if(deviceInfo != null && deviceInfo.getUID().equals(UID)){
					ip = new String(resp.IP);
					break;
				}
			}
		}
		return ip;
	}
	
	/**
	 * Checks run in order: missing IP, then the version order (a doorbell newer than the file is
	 * refused; the parts compare as numbers), then equal versions. Only if all pass does it
	 * connect. Code 10 later starts the upload.
	 */
	public void showChangePwDialog(final FirmwareUpgradleActivity activity) {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setMessage(R.string.tips_is_upgrade);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				String currVer = tieCurVer.getText().toString();
				String upVer = tieUpVer.getText().toString();
				System.out.println("ip = " + ip);
				if (TextUtils.isEmpty(ip)){
					Toast.makeText(FirmwareUpgradleActivity.this , R.string.tips_ip_null , Toast.LENGTH_SHORT).show();
					return;
				} else if(currVer != null && compareVersion(currVer, upVer) > 0){
					Toast.makeText(FirmwareUpgradleActivity.this , R.string.tips_version_old_to_up , Toast.LENGTH_SHORT).show();
					return;
				} else if(!TextUtils.isEmpty(currVer) && !TextUtils.isEmpty(upVer) && currVer.equals(upVer)){
					Toast.makeText(FirmwareUpgradleActivity.this , R.string.tips_version_same , Toast.LENGTH_SHORT).show();
					return;
				} else {
					// If the manager is still being built on its pool thread, nothing connects,
					// but the dialog is still dismissed.
					if (upgradleManager != null){
						ConnectAsyncTask connectAsyncTask = new ConnectAsyncTask();
						connectAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR , upgradleManager);
					}
					dialog.dismiss();
				}
			}
		});
		builder.show();
	}
	
	/**
	 * Entry point for upgrade status: it wraps the code and the value in a handler Message, so
	 * they are handled on the handler's thread rather than the caller's.
	 */
	public void CallBack_UpgradeMsgData(int msgType,int nValue){
    	Message message = handler.obtainMessage();
    	message.what = msgType;
    	message.arg1 = nValue;
    	handler.sendMessage(message);
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (upgradleManager != null) {
			// The manager may be null if the screen closes before the background task has created
			// it.
			upgradleManager.release();
		}
	}
	private class UpgradleAsyncTask extends AsyncTask<Void, Void, Void>{
		 
		 @Override
		 protected Void doInBackground(Void... params) {
			 
		 	// Runs only after a logon success message; the asset name is fixed.
		 	upgradleManager.SendFromAssets("fx_kn_3.2.79.139.uot");
			 return null;
		 }
	}

	private class ConnectAsyncTask extends AsyncTask<UpgradleManager, Void, Void>{

		@Override
		protected Void doInBackground(UpgradleManager... params) {

			// Connects using the IP found by searchIP and the device's view account and password.
			params[0].connect(ip, deviceInfo.View_Account , deviceInfo.View_Password);
			return null;
		}
	}
	
		private void showProgressDialog() {
			View view =  LayoutInflater.from(this).inflate(R.layout.firmware_progress_dialog, null);
			upLoadBar = (NumberProgressBar) view.findViewById(R.id.load_progress);
			upDateBar = (NumberProgressBar) view.findViewById(R.id.update_progress);
			 uploadText = (TextView) view.findViewById(R.id.upload_progress_value);
			 updateText = (TextView) view.findViewById(R.id.update_progress_value);
			    AlertDialog.Builder builder = new AlertDialog.Builder(this);
				    // isup is reset for each new progress dialog, so the first Back press on it
				    // only shows a tip.
				    isup = false;
				    // Not cancelable, so Back reaches the key listener instead of closing the
				    // dialog.
				    builder.setCancelable(false);
			        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			              public boolean onKey(DialogInterface dialog, int keyCode,
			                         KeyEvent event) {
			        		  // On the first Back press, the key-down shows a toast and is
			        		  // consumed, and its key-up sets isup. Any later key event, and any
			        		  // non-Back key, falls to the last branch, which disconnects and
			        		  // dismisses the dialog.
			        		  if(!isup && keyCode==KeyEvent.KEYCODE_BACK&& event.getAction()== KeyEvent.ACTION_DOWN){
			    					Toast.makeText(FirmwareUpgradleActivity.this, R.string.tips_firmware_upgradle,Toast.LENGTH_SHORT).show();
			    					return true;
			    				}else if(!isup && keyCode==KeyEvent.KEYCODE_BACK&& event.getAction()== KeyEvent.ACTION_UP){
			    					isup =true;
			    				}
			    				else{   				
			    					upgradleManager.disconnect();
			    					dialog.dismiss();
			    					return false;
			    				}
			    				return true;
			            }
			           });
			        builder.setView(view);
				dialog = builder.show();
		}

		private void hideDialog(){
			
			if(dialog!=null && dialog.isShowing()){
				
				dialog.dismiss();
			}
		}
		private boolean isup =false;

		@Override
		public void receiveIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType, int cmd, int subCmd, byte[] data) {

			// Replies are used only when they come from this screen's camera and channel.
			if (((MyCamera) camera).getUUID().equals(myCamera.getUUID()) && deviceInfo.ChannelIndex == sessionChannel){
				if (data != null) {
					switch (avIOCtrlMsgType) {
					// 817: device info response
					case 817:
						removeHandlerCallBack(runnable);
						// The version is a little-endian int at byte 32 of the reply.
						final int version = Packet.byteArrayToInt_Little(data, 32);
						tieCurVer.setText(getVersion(version));
						// The text is set again after 100 ms, and the Upgrade button is enabled
						// only at that point.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								tieCurVer.setText(getVersion(version));
								btnUpgradle.setEnabled(true);
							}
						} , 100);
						break;
					}
				}
			}
		}

	/**
	 * Compares two dotted versions part by part as numbers, so 3.2.79.20 comes before 3.2.79.139.
	 */
	private static int compareVersion(String a, String b){
		String[] as = a.split("\\."), bs = b.split("\\.");
		for (int i = 0; i < Math.max(as.length, bs.length); i++) {
			// A missing part counts as 0, so "3.2" and "3.2.0" compare as equal.
			int x = i < as.length ? Integer.parseInt(as[i]) : 0;
			int y = i < bs.length ? Integer.parseInt(bs[i]) : 0;
			if (x != y) {
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}

	/**
	 * Splits the int into four bytes, high byte first, and joins them with dots, so 0x03024F8B
	 * gives 3.2.79.139. Masking with 0xFF keeps a byte such as 0x8B at 139 instead of -117.
	 */
	private String getVersion(int version){

		byte bytVer[] = new byte[4];
		StringBuffer sb = new StringBuffer();
		bytVer[3] = (byte)version;
		bytVer[2] = (byte)(version >>> 8);
		bytVer[1] = (byte)(version >>> 16);
		bytVer[0] = (byte)(version >>> 24);

		sb.append(bytVer[0] & 0xFF);
		sb.append('.');
		sb.append(bytVer[1] & 0xFF);
		sb.append('.');
		sb.append(bytVer[2] & 0xFF);
		sb.append('.');
		sb.append(bytVer[3] & 0xFF);

		return sb.toString();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Also removes the pending device-info runnable.
		removeHandlerCallBack(runnable);
	}
}
