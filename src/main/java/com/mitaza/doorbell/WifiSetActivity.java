/*
 * Lets the user read and change the Wi-Fi network of the bound doorbell camera. Each request goes
 * out as a SendCamAsyTask command, and the get, list and add paths first show a progress dialog
 * and post the inherited runnable on the application handler as a timeout. Replies arrive in
 * receiveIOCtrlData, which removes that runnable, parses the raw byte payload and updates the
 * status views, the access-point list or a result toast. Tapping a list row stores that access
 * point in the wifi field and opens setWifi, while the add dialog builds a set request from typed
 * values. Enctype numbers are turned into names by getEnctype, which shares its numbering with the
 * security spinner through securityTypes.
 */
package com.mitaza.doorbell;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;
import com.mitaza.doorbell.modle.SendCamAsyTask;
import com.mitaza.doorbell.uitl.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the CamCtrlData hooks so the base activity can set up the toolbar and register or
 * unregister this activity as the listener for camera replies.
 */
public class WifiSetActivity extends BaseActivity implements BaseActivity.CamCtrlData {
    private TextView wifiName,wifiSafe,wifiStatus;
    private RelativeLayout managerWifi,addWifi;
    private RecyclerView wifiList;
    private WifiAdpater wifiAdpater;
    /**
     * The same list instance is handed to the adapter and is cleared and refilled in place when a
     * list reply arrives, so the adapter always reads the latest scan.
     */
    private List<AVIOCTRLDEFs.SWifiAp> mWifiList = new ArrayList<>();
    /**
     * Holds the access point picked from the list; it is set just before setWifi runs, and setWifi
     * reads its fields without a null check.
     */
    private AVIOCTRLDEFs.SWifiAp wifi;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_set);
        wifiName = (TextView) findViewById(R.id.wifi_name);
        wifiSafe = (TextView) findViewById(R.id.wifi_safe);
        wifiStatus = (TextView) findViewById(R.id.wifi_sta);
        managerWifi = (RelativeLayout) findViewById(R.id.manager_wifi);
        addWifi = (RelativeLayout) findViewById(R.id.add_wifi);
        wifiList = (RecyclerView) findViewById(R.id.wifi_list);
        wifiList.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false));
        // The adapter keeps a reference to mWifiList rather than a snapshot.
        wifiAdpater = new WifiAdpater(this,mWifiList);
        wifiList.setAdapter(wifiAdpater);
        // Both buttons are enabled only in the 837 and 833 branches of receiveIOCtrlData, so they
        // stay disabled until the camera answers a get or list request.
        managerWifi.setEnabled(false);
        addWifi.setEnabled(false);
        if (myCamera != null){
            // The 3-second timeout is posted before the request goes out, and the 837 reply
            // handler removes it.
            showProgressDialog(this,R.string.tips_get_info);
            ((DoorBellApp)getApplication()).handler.postDelayed(runnable,3000);
            // 836: get current Wi-Fi request
            new SendCamAsyTask(myCamera, 836).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,AVIOCTRLDEFs.SMsgAVIoctrlGetWifiReq.parseContent());
        }
        managerWifi.setOnClickListener(btnManageWiFiNetworksOnClickListener);
        addWifi.setOnClickListener(new View.OnClickListener() {
            // These fields live on the click listener instance, so the last chosen values carry
            // over between openings of the add dialog; 1 matches spinner position 0 in both lists.
            int securityTypesID = 1, wifiModesID = 1;
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(WifiSetActivity.this);
                View view = getLayoutInflater().inflate(R.layout.add_wifi, null);
                final EditText ssidEdit = (EditText) view.findViewById(R.id.wifi_ssid);
                Spinner modeEdit = (Spinner) view.findViewById(R.id.wifi_mode);
                Spinner spinner = (Spinner) view
                        .findViewById(R.id.security_type);
                final EditText wifiPwd = (EditText) view.findViewById(R.id.password);
                final RelativeLayout wifiLayout = (RelativeLayout) view.findViewById(R.id.pwd_layout);


                // Spinner order must match getEnctype, because position p is sent as enctype p + 1
                // (for example "WPA2 AES" at position 5 is sent as 6).
                spinner.setAdapter(new ArrayAdapter<String>(WifiSetActivity.this,
                        R.layout.support_simple_spinner_dropdown_item,
                        securityTypes));
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Spinner positions are shifted by one to match the enctype numbering used
                        // by getEnctype, so "None" sends 1. Only position 0 ("None") hides the
                        // password row.
                        securityTypesID = position + 1;
                        if (securityTypesID == 1) {
                            wifiLayout.setVisibility(View.GONE);
                        } else {
                            wifiLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                modeEdit.setAdapter(new ArrayAdapter<String>(WifiSetActivity.this,
                        R.layout.support_simple_spinner_dropdown_item,
                        wifiModes));
                modeEdit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Same offset as the security spinner: Infra sends 1 and Adhoc sends 2,
                        // which is also how the 837 reply indexes wifiModes with mode - 1.
                        wifiModesID = position + 1;
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                builder.setTitle(R.string.add_wifi);
                builder.setView(view);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String ssid = ssidEdit.getText().toString().trim();
                        String pwd = wifiPwd.getText().toString().trim();
                        // An empty SSID after trimming only shows a toast and sends nothing, while
                        // an empty password is allowed, which fits the "None" type.
                        if (TextUtils.isEmpty(ssid)) {
                            Toast.makeText(WifiSetActivity.this, getResources().getString(R.string.param_not_null), Toast.LENGTH_SHORT).show();
                        } else {
                            // A set request gets a 10-second timeout, longer than the 3 seconds
                            // used for get and list requests.
                            showProgressDialog(WifiSetActivity.this,R.string.tips_get_info);
                            ((DoorBellApp)getApplication()).handler.postDelayed(runnable,10000);
                            // 834: set Wi-Fi request
                            new SendCamAsyTask(myCamera, 834).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                                    ,AVIOCTRLDEFs.SMsgAVIoctrlSetWifiReq.parseContent(
                                            ssid.getBytes(),
                                            pwd.getBytes(),
                                            (byte) wifiModesID,
                                            (byte) securityTypesID));
                        }
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            }
        });
    }
    

    @Override
    public void showBackUp(Toolbar toolbar, ActionBar actionBar) {
        // The empty toolbar title leaves the custom title view as the only visible heading.
        toolbar.setTitle("");
        TextView title = (TextView) toolbar.findViewById(R.id.title);
        title.setText(R.string.wifi_set);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_ab_up_white);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pending timeout runnable is removed before finishing, as onBackPressed also
                // does, so it does not stay queued on the application handler after this screen
                // closes.
                WifiSetActivity.this.removeHandlerCallBack(runnable);
                WifiSetActivity.this.finish();
            }
        });
    }

    @Override
    public void registerIOTCListener() {
        // Passing this registers receiveIOCtrlData as the callback for camera replies.
        registerIOTCListener(this);
    }

    @Override
    public void unregisterIOTCListener() {
    unregisterIOTCListener(this);
    }


    /**
     * Asks the camera to scan for access points; plain execute runs the task on AsyncTask's serial
     * executor, while the other requests here use the thread pool.
     */
    private View.OnClickListener btnManageWiFiNetworksOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (myCamera != null){
                showProgressDialog(WifiSetActivity.this,R.string.tips_get_info);
                ((DoorBellApp)getApplication()).handler.postDelayed(runnable,3000);
                // 832: list Wi-Fi access points request
                new SendCamAsyTask(myCamera, 832).execute(AVIOCTRLDEFs.SMsgAVIoctrlListWifiApReq.parseContent());
            }
        }
    };

    @Override
    public void receiveIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType, int cmd, int subCmd, byte[] data) {
        // Replies from any camera other than myCamera are ignored.
        if (camera == myCamera) {
            // 837: get Wi-Fi response
            if (avIOCtrlMsgType == 837){
                removeHandlerCallBack(runnable);
                // The get reply holds the SSID in bytes 0 to 31 and mode, enctype and signal at
                // 64, 65 and 66, so at least 67 bytes are needed. A shorter or null payload leaves
                // the text unchanged, but the buttons are still enabled below.
                if (data != null && data.length >= 67) {
                    byte[] ssid = new byte[32];
                    System.arraycopy(data,0,ssid,0,ssid.length);
                    byte mode = data[64];
                    byte enctype = data[65];
                    byte signal = data[66];
                    this.wifiName.setText(Utils.getString(ssid));
                    this.wifiSafe.setText(getEnctype(enctype));
                    // Mode 1 shows "Infra" and mode 2 shows "Adhoc"; any other value leaves the
                    // status text as it was.
                    if (mode >= 1 && mode <= wifiModes.length) {
                        wifiStatus.setText(wifiModes[mode-1]);
                    }
                }
                managerWifi.setEnabled(true);
                addWifi.setEnabled(true);
            // 833: list Wi-Fi access points response
            }else if (avIOCtrlMsgType == 833){
                removeHandlerCallBack(runnable);
                findViewById(R.id.list_head).setVisibility(View.VISIBLE);
                // The access-point count is a little-endian int at offset 0, so bytes 02 00 00 00
                // give 2.
                int cnt = Packet.byteArrayToInt_Little(data,0);
                int size = AVIOCTRLDEFs.SWifiAp.getTotalSize();
                mWifiList.clear();
                // Records start at offset 4, and each one is getTotalSize bytes long. Only its
                // first 36 bytes are read: 32 of SSID, then mode, enctype, signal and status. The
                // minimum of 40 bytes covers the count plus one such prefix.
                if (cnt > 0 && data.length >= 40){
                    int pos = 4;
                    for (int i = 0; i < cnt; i++) {
                        byte[] ssid = new byte[32];
                        // Computed in long so a large count times the record size cannot overflow
                        // past the check. The loop stops at the first record whose 36-byte prefix
                        // would run past the payload, so a count larger than the data holds only
                        // yields the records that fit.
                        if ((long) i * size + pos + ssid.length + 4 > data.length) {
                            break;
                        }
                        System.arraycopy(data, i * size + pos, ssid, 0, ssid.length);
                        byte mode = data[i * size + pos + ssid.length];
                        byte enctype = data[i * size + pos + ssid.length + 1];
                        byte signal = data[i * size + pos + ssid.length + 2];
                        byte status = data[i * size + pos + ssid.length + 3];
                        mWifiList.add(new AVIOCTRLDEFs.SWifiAp(ssid, mode, enctype, signal, status));
                    }
                }
                if (wifiAdpater != null){
                    // setData gets the same list the adapter already holds, so this call mainly
                    // triggers a full redraw.
                    wifiAdpater.setData(mWifiList);
                }
                managerWifi.setEnabled(true);
                addWifi.setEnabled(true);
            // 835: set Wi-Fi response
            }else if (avIOCtrlMsgType == 835){
                removeHandlerCallBack(runnable);
                // A null or empty payload counts as -1 and shows the failure toast; only a first
                // byte of 0 means success.
                int result = (data != null && data.length > 0) ? data[0] : -1;
                if (result == 0){
                    Toast.makeText(this,getResources().getString(R.string.tips_set_seccuss),Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(this,getResources().getString(R.string.tips_set_fail),Toast.LENGTH_SHORT).show();
                }
            }
        }

    }
    
    /**
     * Binds scanned access points to rows. It reads the outer activity's getEnctype and writes its
     * wifi field when a row is tapped.
     */
    public class WifiAdpater extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private Context mContext = null;
        private LayoutInflater mInflater = null;
        private List<AVIOCTRLDEFs.SWifiAp> mList;
    
    
        public WifiAdpater(Context context, List<AVIOCTRLDEFs.SWifiAp> mWifiList)
        {
            this.mContext = context;
            mList = mWifiList;
            mInflater = LayoutInflater.from(this.mContext);
        }
    
    
        @Override
        public int getItemCount()
        {
            // A null list shows as zero rows instead of failing.
            return null != mList ? mList.size() : 0;
        }
    
    
        public class ItemViewHolder extends RecyclerView.ViewHolder
        {
            private TextView wifiSSID, wifiSafe, wifiSignal;
            
            public ItemViewHolder(View itemView)
            {
                super(itemView);
            }
        }
        
        /**
         * The click listener captures the bind-time position, looks up that entry when tapped,
         * stores it in the outer wifi field and opens the password dialog. The signal value is
         * shown with a percent sign.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position)
        {
            ((ItemViewHolder)viewHolder).wifiSSID.setText(Utils.getString(mList.get(position).ssid));
            ((ItemViewHolder)viewHolder).wifiSafe.setText(getEnctype(mList.get(position).enctype));
            ((ItemViewHolder)viewHolder).wifiSignal.setText(mList.get(position).signal+"%");
            ((ItemViewHolder)viewHolder).itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    wifi = mList.get(position);
                    setWifi();
                }
            });
        }
    
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
        {
            ItemViewHolder holder = null;
            // The three text views are looked up once per holder here, so binding only sets text.
            View view = mInflater.inflate(R.layout.wifi_item, viewGroup, false);
            holder = new ItemViewHolder(view);
            holder.wifiSSID = (TextView)view.findViewById(R.id.wifi_ssid);
            holder.wifiSafe = (TextView)view.findViewById(R.id.wifi_safe);
            holder.wifiSignal = (TextView) view.findViewById(R.id.wifi_signal);
            return holder;
        }
        
        /**
         * Swaps the list reference and redraws every row, with no per-item change tracking.
         */
        public void setData(List<AVIOCTRLDEFs.SWifiAp> mWifiList)
        {
            mList = mWifiList;
            notifyDataSetChanged();
        }
    }



    /**
     * Needs wifi to be set by a row tap first. The set request reuses the scanned entry's raw SSID
     * bytes, mode and enctype and only takes the password from input. Unlike the add dialog, it
     * posts no progress dialog or timeout.
     */
    private void setWifi() {
        AlertDialog.Builder builder = new AlertDialog.Builder(WifiSetActivity.this);
        View view = getLayoutInflater().inflate(R.layout.manage_device_wifi, null);
        TextView wiFiSSID = (TextView) view.findViewById(R.id.wifi_ssid);
        TextView txtWiFiSignal = (TextView) view.findViewById(R.id.txtWiFiSignal);
        TextView txtWiFiSecurity = (TextView) view.findViewById(R.id.txtWiFiSecurity);
        final EditText edtWiFiPassword = (EditText) view.findViewById(R.id.edtWiFiPassword);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);

        wiFiSSID.setText(Utils.getString(wifi.ssid));
        txtWiFiSignal.setText(getResources().getString(R.string.wifi_signal) + " : " + wifi.signal + "%");
        txtWiFiSecurity.setText(getResources().getString(R.string.security_type) + " : " + getEnctype(wifi.enctype));

        // With no scanned entries, the SSID, checkbox and password fields are disabled.
        if (mWifiList.size() == 0) {
            wiFiSSID.setEnabled(false);
            checkBox.setEnabled(false);
            edtWiFiPassword.setEnabled(false);
        }

        // Adds 5 dp of left padding, converted to pixels by screen density: at density 2.0 that is
        // 10 extra pixels.
        float scale = getResources().getDisplayMetrics().density;
        checkBox.setPadding(checkBox.getPaddingLeft() + (int) (5.0f * scale),
                checkBox.getPaddingTop(),
                checkBox.getPaddingRight(),
                checkBox.getPaddingBottom());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Unchecked masks the password, and checked shows it as plain text.
                if (!isChecked) {
                    edtWiFiPassword
                            .setTransformationMethod(PasswordTransformationMethod
                                    .getInstance());
                } else {
                    edtWiFiPassword
                            .setTransformationMethod(HideReturnsTransformationMethod
                                    .getInstance());
                }
            }
        });
        builder.setView(view);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                String pwd = edtWiFiPassword.getText().toString().trim();
                new SendCamAsyTask(myCamera,834).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,AVIOCTRLDEFs.SMsgAVIoctrlSetWifiReq.parseContent(wifi.ssid,pwd.getBytes(),wifi.mode,wifi.enctype));
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }



    /**
     * Index i holds the name for enctype i + 1; getEnctype and the add dialog's spinner both
     * depend on this order.
     */
    private final String[] securityTypes = {
            "None","WEP","WPA TKIP","WPA AES","WPA2 TKIP","WPA2 AES"
    };
    /**
     * Index i holds the name for mode i + 1.
     */
    private final String[] wifiModes = {"Infra","Adhoc"};

    /**
     * Enctype 0 gives "Invalid", 1 to 6 give securityTypes[enctype - 1] (for example 4 gives "WPA
     * AES"), and anything else gives "Unknown". Byte arguments widen with their sign, so a byte of
     * -1 becomes the int -1 and also falls to "Unknown".
     */
    private String getEnctype(int enctype) {
        String security = "";
        if (enctype == 0) {
            security = "Invalid";
        } else if (enctype == 1) {
            security = securityTypes[0];
        } else if (enctype == 2) {
            security = securityTypes[1];
        } else if (enctype == 3) {
            security = securityTypes[2];
        } else if (enctype == 4) {
            security = securityTypes[3];
        } else if (enctype == 5) {
            security = securityTypes[4];
        } else if (enctype == 6) {
            security = securityTypes[5];
        } else {
            security = "Unknown";
        }
        return security;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Removes the pending timeout right after the default back handling, so the posted
        // runnable does not stay queued after this screen closes.
        removeHandlerCallBack(runnable);
    }
}
