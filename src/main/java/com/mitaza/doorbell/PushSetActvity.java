/*
 * Shows and saves a doorbell's two push-notification switches. On create it asks the camera for
 * its push configuration, behind a progress dialog and a 10000 ms timeout. When the reply arrives,
 * receiveIOCtrlData sets both check boxes and turns on saving. Each check box mirrors its state
 * into a 0/1 field. A menu selection sends those two fields in a set request, and the screen
 * closes once the camera reports success.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;
import com.tutk.extcmd.ZILINKEXTCMD;
import com.mitaza.doorbell.modle.SendCamAsyTask;

/**
 * Push开关设置
 *
 */
public class PushSetActvity extends BaseActivity implements BaseActivity.CamCtrlData {
    private CheckBox pushA;
    private CheckBox pushB;
    /**
     * Each holds 1 when its box is checked and 0 otherwise, and is filled first from the device
     * reply.
     */
    private int pushAEnable;
    private int pushBEnable;
    /**
     * Becomes true once the push configuration reply has been handled. A menu save does nothing
     * before then, and volatile makes the write visible across threads.
     */
    private volatile boolean isGetParams;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.push_set);
        pushA = (CheckBox) findViewById(R.id.pushA);
        pushB = (CheckBox) findViewById(R.id.pushB);
        pushA.setText(R.string.pushA);
        pushB.setText(R.string.pushB);
        // Without a camera no request goes out, so isGetParams stays false and saving never runs.
        if (myCamera != null) {
            showProgressDialog(this, R.string.tips_get_info);
            ((DoorBellApp) getApplication()).handler.postDelayed(runnable, 10000);
            new SendCamAsyTask(myCamera, ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_REQ)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.MITAZA_DBELL_GET_PARAMS, ZILINKEXTCMD.MITAZA_DBELL_PARAMS_PUSHCFG, null));
        }

        // Keeps pushAEnable in step with the box, whether the user toggles it or setChecked
        // changes it.
        pushA.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    pushAEnable = 1;
                } else {
                    pushAEnable = 0;
                }
            }
        });
        pushB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    pushBEnable = 1;
                } else {
                    pushBEnable = 0;
                }
            }

        });
    }

    @Override
    public void showBackUp(Toolbar toolbar, ActionBar actionBar) {
        //toolbar设置
        toolbar.setTitle("");//不设置title,只是用来填充toolbar空间
        ((TextView) toolbar.findViewById(R.id.title)).setText(R.string.push_set);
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
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Runs for any selected menu item, but only after the settings were read and while a
        // camera exists.
        if (isGetParams) {
            if (myCamera != null) {
                // Shows a saving dialog and posts the same 10000 ms timeout. The set reply in
                // receiveIOCtrlData removes that timeout.
                showProgressDialog(this, R.string.tips_save_info);
                ((DoorBellApp) getApplication()).handler.postDelayed(runnable, 10000);
                // The payload carries the two 0/1 flags followed by a fixed 0 third value.
                new SendCamAsyTask(myCamera, ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_REQ)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.MITAZA_DBELL_SET_PARAMS, ZILINKEXTCMD.MITAZA_DBELL_PARAMS_PUSHCFG, ZILINKEXTCMD.ZILINKDBELLDATAPUSHCFG.parseContent(pushAEnable, pushBEnable, 0)));
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void registerIOTCListener() {
        super.registerIOTCListener(this);
    }

    @Override
    public void unregisterIOTCListener() {
        super.unregisterIOTCListener(this);
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType, int cmd, int subCmd, byte[] data) {
        if (camera == myCamera) {
            if (avIOCtrlMsgType == ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_RESP && cmd == ZILINKEXTCMD.MITAZA_DBELL_GET_PARAMS && subCmd == ZILINKEXTCMD.MITAZA_DBELL_PARAMS_PUSHCFG) {
                removeHandlerCallBack(runnable);
                // Both flags are little-endian ints at offsets 24 and 28. Only a value of exactly
                // 1 is on; any other value is kept as 0, as it shows.
                pushAEnable = Packet.byteArrayToInt_Little(data, 24) == 1 ? 1 : 0;
                pushBEnable = Packet.byteArrayToInt_Little(data, 28) == 1 ? 1 : 0;

                // setChecked runs the box's listener when the state changes, which writes the same
                // 0 or 1 back into the field.
                if (pushAEnable != 1) {
                    pushA.setChecked(false);
                } else {
                    pushA.setChecked(true);
                }
                if (pushBEnable != 1) {
                    pushB.setChecked(false);
                } else {
                    pushB.setChecked(true);
                }
                pushA.setEnabled(true);
                pushB.setEnabled(true);
                // From here on, a menu selection may send a save.
                isGetParams = true;
            } else if (avIOCtrlMsgType == ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_RESP && cmd == ZILINKEXTCMD.MITAZA_DBELL_SET_PARAMS && subCmd == ZILINKEXTCMD.MITAZA_DBELL_PARAMS_PUSHCFG) {
                removeHandlerCallBack(runnable);
                // A result of 0 at offset 4 means the doorbell accepted the switches.
                int result = Packet.byteArrayToInt_Little(data, 4);
                if (0 == result) {
                    Toast.makeText(this, getResources().getString(R.string.tips_set_seccuss), Toast.LENGTH_SHORT).show();
                    // On success the screen closes. On failure it stays open with the current
                    // choices, so the user can try again.
                    finish();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.tips_set_fail), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        removeHandlerCallBack(runnable);
    }
}
