/*
 * Lets the user view and edit the three user accounts (an admin and two users) kept on the
 * doorbell camera. When the screen opens it asks the camera for its user config, and
 * receiveIOCtrlData parses the reply into userInfos and fills the rows. Tapping a row opens
 * editDialog, which checks the input and changes only the in-memory entry. Pressing a menu item
 * packs all three entries into one set request. When the set reply reports success and the phone's
 * own login slot changed, the saved login is updated first; userInfos, isReconn and
 * deviceInfo.postion carry state between these steps.
 */
package com.mitaza.doorbell;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;
import com.tutk.extcmd.ZILINKEXTCMD;
import com.mitaza.doorbell.bean.WhiteListInfo;
import com.mitaza.doorbell.db.DatabaseManager;
import com.mitaza.doorbell.modle.PwdChangeAsyTask;
import com.mitaza.doorbell.modle.SendCamAsyTask;
import com.mitaza.doorbell.uitl.Utils;

public class WhiteListSetActivity extends BaseActivity implements BaseActivity.CamCtrlData {

	private RelativeLayout adminLayout, user1Layout, user2Layout;
	private TextView adminText, user1Text, user2Text;
	/**
	 * Slot 0 is the admin and slots 1 and 2 are the users; entries stay null until the get reply
	 * fills them.
	 */
	private final WhiteListInfo[] userInfos = new WhiteListInfo[3];
	private AlertDialog dialog;
	private EditText userName;
	private EditText pwd;
	/**
	 * Set only by the get reply; sending waits on it so that every userInfos entry is non-null
	 * when packed.
	 */
	private boolean isGetParam;
	/**
	 * Loop counter of the parse; its value is also stored as deviceInfo.postion when a slot
	 * matches.
	 */
	private byte currentIndex = 0;
	/**
	 * Set when the phone's own slot or the admin name changes; read in the set reply to decide
	 * whether the saved login must be updated.
	 */
	private boolean isReconn = false;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_white_list);
		adminLayout = (RelativeLayout) findViewById(R.id.admin_layout);
		user1Layout = (RelativeLayout) findViewById(R.id.user1_layout);
		user2Layout = (RelativeLayout) findViewById(R.id.user2_layout);
		adminText = (TextView) findViewById(R.id.admin);
		user1Text = (TextView) findViewById(R.id.user1);
		user2Text = (TextView) findViewById(R.id.user2);

		if (myCamera != null) {
			// The runnable is posted 3000 ms later and removed when either reply arrives, on up
			// navigation, or on back.
			showProgressDialog(WhiteListSetActivity.this, R.string.tips_get_info);
			((DoorBellApp) getApplication()).handler.postDelayed(runnable, 3000);
			// A get request with a null payload asks only for the user config block.
			new SendCamAsyTask(myCamera, ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_REQ).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new byte[][] { ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT
							.parseContent(ZILINKEXTCMD.MITAZA_DBELL_GET_PARAMS, ZILINKEXTCMD.MITAZA_DBELL_PARAMS_USERCFG, null) });
		}
		// Each row opens the editor for its fixed slot, 0, 1 or 2.
		adminLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editDialog(0);
			}
		});
		user1Layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editDialog(1);
			}
		});
		user2Layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editDialog(2);
			}
		});
	}

	@Override
	public void showBackUp(Toolbar toolbar, ActionBar actionBar) {
		toolbar.setTitle("");
		((TextView) toolbar.findViewById(R.id.title)).setText(R.string.white_list_set);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.mipmap.ic_ab_up_white);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removing the pending runnable before finish keeps it from running after the
				// screen has closed.
				removeHandlerCallBack(runnable);
				finish();
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is
		// present.
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (isGetParam && myCamera != null) {
			// The three blocks lie end to end, so the payload is 3 * 204 = 612 bytes and slot i
			// starts at i * 204.
			int size = 204;// size of one user config block
			byte[] userIfoArray = new byte[3 * size];
			for (int i = 0; i < 3; i++) {
				// Exactly 204 bytes of each built block are copied, so parseContent must return at
				// least that many. getBytes uses the platform default charset.
				byte[] userInfo = ZILINKEXTCMD.ZILINKDBELLDATAUSERCFG.parseContent(userInfos[i].dwPriority,
						userInfos[i].name.getBytes(), userInfos[i].pwd.getBytes());
				System.arraycopy(userInfo, 0, userIfoArray, i * size, size);
			}
			// postion -1 means no slot matched the phone's login. Otherwise, a differing name or
			// password in that slot means the phone must switch to the new values after the set
			// succeeds.
			if (deviceInfo.postion != -1
					&& (((deviceInfo.View_Account != null && !deviceInfo.View_Account
							.equals(userInfos[deviceInfo.postion].name)) || (deviceInfo.View_Password != null && !deviceInfo.View_Password
							.equals(userInfos[deviceInfo.postion].pwd))))) {
				isReconn = true;
			}
			new SendCamAsyTask(myCamera, ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_REQ).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new byte[][] { ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT
							.parseContent(ZILINKEXTCMD.MITAZA_DBELL_SET_PARAMS, ZILINKEXTCMD.MITAZA_DBELL_PARAMS_USERCFG, userIfoArray) });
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
	public void receiveIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType, int cmd, int subCmd,
			byte[] data) {
		if (camera == myCamera) {
			// Get reply for the user config: three 204-byte blocks that follow a 24-byte header.
			if (avIOCtrlMsgType == ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_RESP && cmd == ZILINKEXTCMD.MITAZA_DBELL_GET_PARAMS && subCmd == ZILINKEXTCMD.MITAZA_DBELL_PARAMS_USERCFG) {
				removeHandlerCallBack(runnable);
				// For example, slot 2 starts at 24 + 2 * 204 = 432 in data.
				int pos = 24;// sizeof(Type)
				int size = 204;
				byte[] user = new byte[size];
				byte[] name = new byte[32];
				byte[] pwd = new byte[32];
				currentIndex = 0;
				for (; currentIndex < 3; currentIndex++) {
					System.arraycopy(data, currentIndex * size + pos, user, 0, 204);
					WhiteListInfo userIfno = new WhiteListInfo();
					// Inside a block, the priority is a little-endian int at bytes 8 to 11, the
					// name fills bytes 12 to 43 and the password fills bytes 44 to 75.
					userIfno.dwPriority = Packet.byteArrayToInt_Little(user, 8);
					System.arraycopy(user, 12, name, 0, 32);
					System.arraycopy(user, 12, name, 0, 32);
					userIfno.name = Utils.getString(name);
					System.arraycopy(user, 44, pwd, 0, 32);
					userIfno.pwd = Utils.getString(pwd);
					userInfos[currentIndex] = userIfno;
					// postion is the slot whose name and password the phone logged on with. If
					// none match, it keeps its earlier value.
					if (userIfno.name.equals(deviceInfo.View_Account) && userIfno.pwd.equals(deviceInfo.View_Password)) {
						deviceInfo.postion = currentIndex;
					}
				}
				// The null checks only matter if the loop did not fill a slot; after a full parse
				// all three are set.
				adminText.setText(userInfos[0] != null ? userInfos[0].name : "");
				user1Text.setText(userInfos[1] != null ? userInfos[1].name : "");
				user2Text.setText(userInfos[2] != null ? userInfos[2].name : "");
				// The rows are enabled only now, once there is data to edit.
				isGetParam = true;
				adminLayout.setEnabled(true);
				user1Layout.setEnabled(true);
				user2Layout.setEnabled(true);
			} else if (avIOCtrlMsgType == ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_RESP && cmd == ZILINKEXTCMD.MITAZA_DBELL_SET_PARAMS && subCmd == ZILINKEXTCMD.MITAZA_DBELL_PARAMS_USERCFG) {
				removeHandlerCallBack(runnable);
				// The status is a little-endian int at byte 4 of the set reply; 0 means the camera
				// accepted the config.
				int result = Packet.byteArrayToInt_Little(data, 4);
				if (result == 0) {
					Toast.makeText(this, getResources().getString(R.string.tips_set_seccuss), Toast.LENGTH_SHORT).show();
					// The phone's own slot changed: it logs on with that slot's new name and password.
					if (isReconn && deviceInfo.postion != -1) {
						deviceInfo.View_Account = userInfos[deviceInfo.postion].name;
						deviceInfo.View_Password = userInfos[deviceInfo.postion].pwd;
						new DatabaseManager(this).updateDeviceInfoByDBID(deviceInfo.DBID, deviceInfo.UID, deviceInfo.NickName, "", "",
								deviceInfo.View_Account, deviceInfo.View_Password, deviceInfo.EventNotification, deviceInfo.ChannelIndex);
					}
					// Runs after every successful set, whether or not the login changed.
					new PwdChangeAsyTask(myCamera, deviceInfo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					Toast.makeText(this, getResources().getString(R.string.tips_set_fail), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Builds a fresh dialog on each tap. Valid input updates userInfos[userIndex] and its label;
	 * nothing reaches the camera until a menu item is pressed.
	 */
	private void editDialog(final int userIndex) {
		View view = getLayoutInflater().inflate(R.layout.white_list_dialog, null);
		final EditText userName = (EditText) view.findViewById(R.id.user_name);
		final EditText newPwd = (EditText) view.findViewById(R.id.new_pwd);
		final EditText confirmPwd = (EditText) view.findViewById(R.id.confirm_pwd);
		Button cansel = (Button) view.findViewById(R.id.cancel);
		Button confirm = (Button) view.findViewById(R.id.confirm);
		cansel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog closes before validation, so rejected input is lost and the user must
				// reopen the row.
				dialog.dismiss();
				String newPwdStr = newPwd.getText().toString().trim();
				String confirmPwdStr = confirmPwd.getText().toString().trim();
				String userNameStr = userName.getText().toString().trim();
				if (TextUtils.isEmpty(userNameStr)) {
					Toast.makeText(WhiteListSetActivity.this,getResources().getString(R.string.name_no_null), Toast.LENGTH_SHORT).show();
				} else {
					// A name is rejected if another slot in deviceInfo.userInfos already uses it.
					// Renaming the admin also sets isReconn.
					if (userIndex == 0) {
						if (deviceInfo.userInfos[1].name.equals(userNameStr)
								|| deviceInfo.userInfos[2].name.equals(userNameStr)) {
							Toast.makeText(WhiteListSetActivity.this, getResources().getString(R.string.name_used), Toast.LENGTH_SHORT).show();
							return;
						}
						if (!deviceInfo.userInfos[0].name.equals(userNameStr)) {
							isReconn = true;
						}
					} else if (userIndex == 1) {
						if (deviceInfo.userInfos[0].name.equals(userNameStr)
								|| deviceInfo.userInfos[2].name.equals(userNameStr)) {
							Toast.makeText(WhiteListSetActivity.this, getResources().getString(R.string.name_used), Toast.LENGTH_SHORT).show();
							return;
						}
					} else if (userIndex == 2) {
						if (deviceInfo.userInfos[0].name.equals(userNameStr)
								|| deviceInfo.userInfos[1].name.equals(userNameStr)) {
							Toast.makeText(WhiteListSetActivity.this, getResources().getString(R.string.name_used), Toast.LENGTH_SHORT).show();
							return;
						}
					}

					// The trimmed password needs at least six characters; for example, "12345" is
					// rejected and "123456" passes.
					if (TextUtils.isEmpty(newPwdStr) || newPwdStr.length() < 6) {
						Toast.makeText(WhiteListSetActivity.this, getResources().getString(R.string.input_six_pwd), Toast.LENGTH_SHORT).show();
					} else if (!newPwdStr.equals(confirmPwdStr)) {
						Toast.makeText(WhiteListSetActivity.this, getResources().getString(R.string.new_pwd_diffrent), Toast.LENGTH_SHORT)
								.show();
					} else {
						// Name and password are replaced together; dwPriority keeps the value from
						// the get reply.
						userInfos[userIndex].name = userNameStr;
						userInfos[userIndex].pwd = newPwdStr;
						// Only an accepted entry shows its new name.
						(userIndex == 0 ? adminText : userIndex == 1 ? user1Text : user2Text).setText(userNameStr);
					}
				}

			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(view);
		// The field keeps the latest dialog so that both button handlers can dismiss it.
		dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Back press also drops the pending runnable, the same as up navigation.
		removeHandlerCallBack(runnable);
	}
}
