/*
 * Reads the clock settings on open, fills the fields from the reply, and writes the edited
 * settings back when the menu is used. onCreate sends the read request and arms BaseActivity's
 * runnable after 10 s. receiveIOCtrlData matches replies to this doorbell, removes that runnable,
 * and on the read reply sets isGetParams; only then does onOptionsItemSelected send the write
 * request. The write reply either closes the screen or shows a failure toast. The up arrow and the
 * back key also remove the pending runnable, and the NTP checkbox decides whether the time field
 * and the phone-time button can be used.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;
import com.tutk.extcmd.ZILINKEXTCMD;
import com.mitaza.doorbell.modle.SendCamAsyTask;
import com.mitaza.doorbell.uitl.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 设备时钟
 * Reads the doorbell's clock settings with cmd 9002, sub 6 (ZILINKDBELLDATATIMECFG): time zone,
 * NTP on/off, NTP server and port, and the doorbell's current time (ZILINKDBELLDATADTIMEINFO),
 * shown and typed as "yyyy-MM-dd HH:mm:ss". A menu item writes them back with cmd 9003, sub 6;
 * the time itself is only sent while NTP is off.
 */
public class DeviceClockSetActivity extends BaseActivity implements BaseActivity.CamCtrlData {

    private EditText timeZone;
    private CheckBox ntpEnable;
    private EditText ntpServer;
    private EditText ntpPort;
    private EditText deviceTime;
    private Button phoneTime;
    /**
     * Saving is blocked until the read reply has arrived, so unread defaults are never written.
     */
    private volatile boolean isGetParams;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_clock_set);
        timeZone = (EditText) findViewById(R.id.clock_time_zone);
        ntpEnable = (CheckBox) findViewById(R.id.clock_ntp_enable);
        ntpServer = (EditText) findViewById(R.id.clock_ntp_server);
        ntpPort = (EditText) findViewById(R.id.clock_ntp_port);
        deviceTime = (EditText) findViewById(R.id.clock_device_time);
        phoneTime = (Button) findViewById(R.id.clock_phone_time);

        // The time can only be set by hand while NTP is off.
        ntpEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Before the read reply, isGetParams is false, so toggling the box leaves both
                // controls disabled. After the reply, checking the box (NTP on) disables them.
                deviceTime.setEnabled(isGetParams && !isChecked);
                phoneTime.setEnabled(isGetParams && !isChecked);
            }
        });

        // The runnable fires after 10 s unless a reply removes it first.
        if (myCamera != null) {
            // Without a camera nothing is requested, so isGetParams stays false and the save menu
            // never sends anything.
            showProgressDialog(this, R.string.tips_get_info);
            app.handler.postDelayed(runnable, 10000);
            // The read request has no body; only the command and the sub-command are sent.
            new SendCamAsyTask(myCamera, ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_REQ)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.MITAZA_DBELL_GET_PARAMS, ZILINKEXTCMD.MITAZA_DBELL_PARAMS_TIMECFG, null));
        }
    }

    @Override
    public void showBackUp(Toolbar toolbar, ActionBar actionBar) {
        toolbar.setTitle("");
        ((TextView) toolbar.findViewById(R.id.title)).setText(R.string.device_clock_set);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_ab_up_white);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The runnable is removed before finishing so that the 10 s timeout cannot fire
                // after the screen has closed.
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
        // Any item of the menu triggers the save; before the read reply, or without a camera, the
        // item goes straight to super.
        if (isGetParams && myCamera != null) {
            int ntp = ntpEnable.isChecked() ? 1 : 0;
            long time = Utils.getTime(deviceTime.getText().toString().trim());
            // Utils.getTime returning 0 is treated as a bad format, but only while NTP is off.
            // With NTP on, a bad or empty time still saves, and c then holds the epoch shifted
            // into the phone's time zone.
            if (ntp == 0 && time == 0) {
                Toast.makeText(this, R.string.tips_time_format, Toast.LENGTH_SHORT).show();
                return super.onOptionsItemSelected(item);
            }
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(time);
            showProgressDialog(this, R.string.tips_save_info);
            // The same 10 s runnable guards the save; the set reply removes it.
            app.handler.postDelayed(runnable, 10000);
            new SendCamAsyTask(myCamera, ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_REQ)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.MITAZA_DBELL_SET_PARAMS, ZILINKEXTCMD.MITAZA_DBELL_PARAMS_TIMECFG,
                            ZILINKEXTCMD.ZILINKDBELLDATATIMECFG.parseContent(toInt(timeZone), ntp,
                                    ntpServer.getText().toString().trim().getBytes(), toInt(ntpPort),
                                    ZILINKEXTCMD.ZILINKDBELLDATADTIMEINFO.parseContent(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                                            c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
                                            c.get(Calendar.SECOND), 0))));
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills the time field with the phone's current time.
     */
    public void phoneTime(View v) {
        // The pattern matches the one the read reply writes into this field, so a save parses both
        // the same way.
        deviceTime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
    }

    @Override
    public void registerIOTCListener() {
        // Passing this makes BaseActivity deliver the camera's replies to receiveIOCtrlData.
        registerIOTCListener(this);
    }

    @Override
    public void unregisterIOTCListener() {
        unregisterIOTCListener(this);
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, int cmd, int subCmd, byte[] data) {
        // Replies from other doorbells reach the same listener and are ignored here.
        if (camera != myCamera) {
            return;
        }
        if (avIOCtrlMsgType == ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_RESP && cmd == ZILINKEXTCMD.MITAZA_DBELL_GET_PARAMS && subCmd == ZILINKEXTCMD.MITAZA_DBELL_PARAMS_TIMECFG) {
            // Removing the runnable first keeps the 10 s timeout from firing once the reply is in.
            removeHandlerCallBack(runnable);
            // Payload from 24: time zone 24, NTP on 28, server 32 (64 bytes), port 96, and the time
            // from 100: year, month (1-12), day, hour, minute, second as ints.
            byte[] server = new byte[64];
            // The server name fills bytes 32 to 95, just before the port at 96.
            System.arraycopy(data, 32, server, 0, 64);
            timeZone.setText(String.valueOf(Packet.byteArrayToInt_Little(data, 24)));
            ntpServer.setText(Utils.getString(server));
            ntpPort.setText(String.valueOf(Packet.byteArrayToInt_Little(data, 96)));
            // Locale.US keeps the digits ASCII; each field is zero-padded, so a month of 7 shows
            // as 07.
            deviceTime.setText(String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d",
                    Packet.byteArrayToInt_Little(data, 100), Packet.byteArrayToInt_Little(data, 104),
                    Packet.byteArrayToInt_Little(data, 108), Packet.byteArrayToInt_Little(data, 112),
                    Packet.byteArrayToInt_Little(data, 116), Packet.byteArrayToInt_Little(data, 120)));
            // isGetParams is set before setChecked because setChecked runs the listener when the
            // state changes, and the listener needs true to enable the time controls. The next
            // lines set them anyway for the case where the state does not change.
            isGetParams = true;
            // Only a value of exactly 1 counts as NTP on; any other value leaves the box
            // unchecked.
            ntpEnable.setChecked(Packet.byteArrayToInt_Little(data, 28) == 1);
            timeZone.setEnabled(true);
            ntpEnable.setEnabled(true);
            ntpServer.setEnabled(true);
            ntpPort.setEnabled(true);
            deviceTime.setEnabled(!ntpEnable.isChecked());
            phoneTime.setEnabled(!ntpEnable.isChecked());
        } else if (avIOCtrlMsgType == ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_RESP && cmd == ZILINKEXTCMD.MITAZA_DBELL_SET_PARAMS && subCmd == ZILINKEXTCMD.MITAZA_DBELL_PARAMS_TIMECFG) {
            removeHandlerCallBack(runnable);
            // The result is at offset 4; 0 means success and closes the screen.
            if (Packet.byteArrayToInt_Little(data, 4) == 0) {
                Toast.makeText(this, getResources().getString(R.string.tips_set_seccuss), Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(this, getResources().getString(R.string.tips_set_fail), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The number in a field, 0 when empty or not a number.
     */
    private int toInt(EditText editText) {
        // The text is trimmed first, so " -5 " gives -5 and "+8" gives 8; anything unparsable
        // falls to 0.
        try {
            return Integer.parseInt(editText.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The back key also clears the runnable, as the up arrow does.
        removeHandlerCallBack(runnable);
    }
}
