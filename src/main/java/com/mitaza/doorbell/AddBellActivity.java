/*
 * Lets the user add a new doorbell or edit an existing one through a form of nickname,
 * 20-character UID, account and password. The UID can be typed, filled from a QR scan returned by
 * CaptureActivity, or picked from a LAN search dialog. On Done the input is checked, then either
 * stored as a new device row and appended to the shared camera and device lists, or written back
 * to the existing row. A RefreshRunable thread connects when a camera is new or its UID or
 * credentials changed. Once input passes the checks, the screen ends by opening MainActivity and
 * sending STS_CHANGE_CAM to the application handler.
 */
package com.mitaza.doorbell;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.St_LanSearchResp;
import com.tutk.IOTC.st_LanSearchInfo2;
import com.xys.libzxing.zxing.activity.CaptureActivity;
import com.mitaza.doorbell.bean.DeviceInfo;
import com.mitaza.doorbell.bean.MyCamera;
import com.mitaza.doorbell.constant.Constant;
import com.mitaza.doorbell.db.DatabaseManager;
import com.mitaza.doorbell.modle.RefreshRunable;
import com.mitaza.doorbell.uitl.Utils;

import java.util.ArrayList;
import java.util.List;

public class AddBellActivity extends AppCompatActivity implements
    View.OnClickListener {

  private EditText eidtNikName;

  private EditText eidtBellID;

  private EditText eidtUerName;

  private EditText editPw;

  private Button scanID;

  private Button searchCamera;

  private Button done;

  private MyCamera mCamera;

  private Toolbar toolbar;

  private DeviceInfo mDev;

  /**
   * True only when the intent yields both a device and a camera; it selects the update path in
   * done().
   */
  private boolean isEdit;
  /**
   * Set while a search is pending, so repeated taps on the search button start no second search;
   * it is cleared when the first result opens the dialog.
   */
  private boolean isSearched;
  private ProgressDialog progressdlg;
  private final String TAG = "AddBellActivity";
  /**
   * Rows shown in the search dialog; the adapter and the item click read this list directly, so
   * refilling it and calling notifyDataSetChanged refreshes the dialog.
   */
  private List<SearchResult> list = new ArrayList<>();
  private St_LanSearchResp[] marrResp;
  private String mDevUID;
  private String mDevUUID;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.add_doorbell);
    mCamera = Utils.findCam(getIntent());
    mDev = Utils.findDev(getIntent());
    // Edit mode needs both the device record and its camera; with only one of them the screen
    // behaves as an add form.
    if (mDev != null && mCamera != null) {
      isEdit = true;
    }
    toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbar.setTitle("");
    toolbar.setNavigationIcon(R.mipmap.ic_ab_up_white);

    TextView title = (TextView) findViewById(R.id.title);
    title.setText(getResources().getString(R.string.txtAddCamera));

    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    eidtNikName = (EditText) findViewById(R.id.edit_nik_name);
    eidtBellID = (EditText) findViewById(R.id.edit_bell_id);
    eidtUerName = (EditText) findViewById(R.id.edit_user_name);
    editPw = (EditText) findViewById(R.id.edit_pw);
    scanID = (Button) findViewById(R.id.scanID);
    searchCamera = (Button) findViewById(R.id.btn_searchCamera);
    done = (Button) findViewById(R.id.done);
    scanID.setOnClickListener(this);
    searchCamera.setOnClickListener(this);
    done.setOnClickListener(this);
    progressdlg = new ProgressDialog(this);
    progressdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progressdlg.setMessage(getString(R.string.searching_tip));
    // The form is prefilled so done() can compare each field with the stored values and tell what
    // changed.
    if (mCamera != null && mDev != null) {
      eidtNikName.setText(mDev.NickName);
      eidtBellID.setText(mDev.UID);
      eidtUerName.setText(mDev.View_Account);
      editPw.setText(mDev.View_Password);
    }
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });
  }

  @Override
  public boolean onSupportNavigateUp() {
    finish();
    return true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    finish();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.scanID:
        Intent intent = new Intent(AddBellActivity.this, CaptureActivity.class);
        // The scanner's answer arrives in onActivityResult.
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        break;
      case R.id.btn_searchCamera:
        searchCamera();
        break;
      case R.id.done:
        done(isEdit);
        break;
      default:
        break;
    }
  }

  /**
   * Checks run in order: nickname, UID presence, UID length, then duplicates in add mode only. The
   * first failure shows an alert and returns without saving or leaving the screen.
   */
  private void done(boolean isEdit){
    String dev_nickname = eidtNikName.getText().toString();
    // UID, account and password are trimmed but the nickname is kept as typed, so leading or
    // trailing spaces count as a nickname change.
    String dev_uid = eidtBellID.getText().toString().trim();
    String view_acc = eidtUerName.getText().toString().trim();
    String view_pwd = editPw.getText().toString().trim();
    int channel = 0;
    boolean isUpdate = false;
    boolean isReconn = false;

    if (TextUtils.isEmpty(dev_nickname)) {
      Utils.showAlert(AddBellActivity.this,
          AddBellActivity.this.getText(R.string.tips_warning),
          getText(R.string.tips_camera_name),
          getText(R.string.ok));
      return;
    } else {
      if (mDev != null && !dev_nickname.equals(mDev.NickName)) {
        isUpdate = true;
      }
    }

    if (TextUtils.isEmpty(dev_uid)) {
      Utils.showAlert(AddBellActivity.this,
          AddBellActivity.this.getText(R.string.tips_warning),
          AddBellActivity.this.getText(R.string.tips_dev_uid),
          AddBellActivity.this.getText(R.string.ok));
      return;
    } else if (dev_uid.length() != 20) {
      Utils.showAlert(AddBellActivity.this,
          this.getText(R.string.tips_warning),
          this.getText(R.string.tips_dev_uid_character),
          this.getText(R.string.ok));
      return;
    }

    if (false == isEdit) {
      boolean isDuplicated = false;
      // The comparison ignores case, so a UID that differs from a listed camera only in letter
      // case is still rejected as a duplicate.
      for (MyCamera camera : MainActivity.cameraList) {
        if (dev_uid.equalsIgnoreCase(camera.getUID())) {
          isDuplicated = true;
          break;
        }
      }

      if (isDuplicated) {
        Utils.showAlert(AddBellActivity.this,
            AddBellActivity.this.getText(R.string.tips_warning),
            AddBellActivity.this
                .getText(R.string.tips_add_camera_duplicated),
            AddBellActivity.this.getText(R.string.ok));
        return;
      }

      DatabaseManager dbm = new DatabaseManager(AddBellActivity.this);
      // addDevice returns the new row id; only a positive id leads to creating the in-memory
      // camera and device.
      long db_id = dbm.addDevice(dev_nickname, dev_uid, "", "", view_acc,
          view_pwd, 3, channel);
      if (db_id > 0) {
        Toast.makeText(AddBellActivity.this,
            getText(R.string.tips_add_camera_ok).toString(),
            Toast.LENGTH_SHORT).show();
        MyCamera addCamera = new MyCamera(dev_nickname, dev_uid, view_acc,
            view_pwd);

        // The camera reports its events through the application handler, the same handler that is
        // sent STS_CHANGE_CAM below.
        addCamera.setHandler(((DoorBellApp) getApplication()).handler);
        // The DeviceInfo carries the new row id and the camera's UUID, starts with the connecting
        // status text, and is flagged for a security check.
        DeviceInfo devInfo = new DeviceInfo(db_id, addCamera.getUUID(),
            dev_nickname, dev_uid, view_acc, view_pwd,
            R.string.connstus_connecting, 3, channel, null);
        devInfo.isCheckSecurity = true;
        // The device and its camera are appended to the end of the two shared lists.
        BaseActivity.deviceInfoList.add(devInfo);
        BaseActivity.cameraList.add(addCamera);

        // Connecting runs on its own thread so the UI is not blocked; the screen leaves right
        // after starting it.
        new Thread(new RefreshRunable(addCamera, devInfo)).start();
      }
    } else {
      if (!dev_nickname.equals(mDev.NickName)) {
        isUpdate = true;
        mDev.NickName = dev_nickname;
      }

      // A UID, account or password change means the session must be set up again, so isReconn
      // starts a new RefreshRunable; a nickname change alone only rewrites the database row.
      if (!dev_uid.equals(mDev.UID)
          || !view_pwd.equals(mDev.View_Password)
          || !view_acc.equals(mDev.View_Account)) {
        isReconn = true;
        mDev.UID = dev_uid;
        mDev.View_Account = view_acc;
        mDev.View_Password = view_pwd;

      }
      // A single database update covers both kinds of change, using the row id kept in mDev.
      if (isUpdate || isReconn) {
        DatabaseManager manager = new DatabaseManager(AddBellActivity.this);
        manager.updateDeviceInfoByDBID(mDev.DBID, dev_uid, dev_nickname, "",
            "", view_acc, view_pwd, 3, channel);
      }

      if (isReconn) {
        new Thread(new RefreshRunable(mCamera, mDev)).start();
      }
    }

    // Every path that passes validation reaches this point: MainActivity is brought up and the
    // application handler is told the camera set changed.
    Intent intent = new Intent();
    intent.setClass(AddBellActivity.this, MainActivity.class);
    startActivity(intent);
    ((DoorBellApp) getApplication()).handler.sendEmptyMessage(Constant.STS_CHANGE_CAM);
    AddBellActivity.this.finish();
    AddBellActivity.this.overridePendingTransition(R.anim.slide_bottom_in,
        R.anim.silde_bottom_out);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // In landscape the navigation button finishes the activity directly instead of going through
    // onBackPressed.
    if (this.getResources().getConfiguration().orientation ==
        Configuration.ORIENTATION_LANDSCAPE) {
      // 执行返回动作
      toolbar.setNavigationOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          AddBellActivity.this.finish();
        }
      });
    } else if (this.getResources().getConfiguration().orientation ==
        Configuration.ORIENTATION_PORTRAIT) {
    }
  }


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == RESULT_OK) {
      // Any RESULT_OK answer is treated as a scan regardless of request code; its "result" extra
      // replaces whatever UID was typed.
      String scanResult = data.getExtras().getString("result");
      eidtBellID.setText(scanResult);
    }
  }

  /**
   * The LAN search blocks, so it runs in the background while the spinner shows; the result dialog
   * opens once it has returned.
   */
  private void searchCamera() {
    if (false == isSearched) {
      isSearched = true;
      progressdlg.setMessage(getString(R.string.searching_tip));
      progressdlg.setCancelable(false);
      progressdlg.show();

      // The dialog is built now but shown only when the first search returns, so the spinner
      // covers the wait.
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      final AlertDialog dlg = builder.create();
      dlg.setTitle(getText(R.string.dialog_LanSearch));
      dlg.setIcon(android.R.drawable.ic_menu_more);
      View view = dlg.getLayoutInflater().inflate(R.layout.search_device,
          null);
      dlg.setView(view);
      final ListView lstSearchResult = (ListView) view.findViewById(R.id.lstSearchResult);
      Button btnRefresh = (Button) view.findViewById(R.id.btnRefresh);
      // Rows left from an earlier search are cleared before the new adapter is attached.
      list.clear();
      final SearchResultListAdapter adapter = new SearchResultListAdapter(
          dlg.getLayoutInflater());
      lstSearchResult.setAdapter(adapter);
      // Each search refills the list from its answer; the first one then closes the spinner and
      // opens the dialog.
      class LanSearchTask extends AsyncTask<Void, Void, st_LanSearchInfo2[]> {
        @Override
        protected st_LanSearchInfo2[] doInBackground(Void... params) {
          return Camera.SearchLAN();
        }

        @Override
        protected void onPostExecute(st_LanSearchInfo2[] arrResp) {
          list.clear();
          // A null or empty answer leaves the list empty, and the dialog still opens, showing no
          // rows.
          if (arrResp != null && arrResp.length > 0) {
            for (st_LanSearchInfo2 resp : arrResp) {
              // UID and IP arrive as byte arrays; trim drops leading and trailing characters at or
              // below space, which includes NUL padding.
              list.add(new SearchResult(new String(resp.UID).trim(), new String(
                  resp.IP).trim(), resp.port));
            }
          }
          adapter.notifyDataSetChanged();
          // Only the first search of a round opens the dialog; a refresh while it is showing just
          // updates the rows.
          if (!dlg.isShowing()) {
            progressdlg.dismiss();
            isSearched = false;
            dlg.show();
          }
        }
      }
      new LanSearchTask().execute();
      // The clicked position indexes the same list the adapter shows; its UID replaces the form's
      // UID and the dialog closes.
      lstSearchResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          SearchResult r = list.get(position);
          eidtBellID.setText(r.UID);
          dlg.dismiss();
        }
      });
      // Refresh searches again in the background, into the same list.
      btnRefresh.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          new LanSearchTask().execute();
        }
      });
    }
  }


  /**
   * Holds no data of its own and reads the outer list on every call.
   */
  private class SearchResultListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;

    public SearchResultListAdapter(LayoutInflater inflater) {
      mInflater = inflater;
    }

    @Override
    public int getCount() {
      return list.size();
    }

    @Override
    public Object getItem(int position) {
      return list.get(position);
    }

    @Override
    public long getItemId(int position) {
      // The row position serves as its id.
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      SearchResult result = (SearchResult) this.getItem(position);

      ViewHolder holder;

      // Rows are recycled: a view is inflated only when none is supplied, and its two TextViews
      // are cached in a ViewHolder tag so reuse skips the lookups.
      if (convertView == null) {
        convertView = mInflater.inflate(R.layout.search_device_result, null);
        holder = new ViewHolder();

        holder.uid = (TextView) convertView.findViewById(R.id.uid);
        holder.ip = (TextView) convertView.findViewById(R.id.ip);

        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      holder.uid.setText(result.UID);
      holder.ip.setText(result.IP);

      return convertView;
    }

    public final class ViewHolder {
      public TextView uid;
      public TextView ip;
    }
  }

  /**
   * One LAN search answer as shown in the dialog; only UID and IP are kept.
   */
  private class SearchResult {
    public String UID;
    public String IP;

    public SearchResult(String uid, String ip, int port) {
      this.UID = uid;
      this.IP = ip;
    }
  }

}
