/*
 * Shows and changes the doorbell's motion-alarm and IO-alarm switches. onCreate disables both
 * radio groups, shows a progress dialog, schedules a 10-second runnable and asks the camera for
 * the alarm config. receiveIOCtrlData fills and enables the groups from the reply and sets
 * isGetParams. The shared listener tracks the chosen states, and a menu selection sends them once
 * the config is known; a set reply with result 0 closes the screen. The up button, the back key
 * and both accepted replies remove the pending runnable.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;
import com.tutk.extcmd.ZILINKEXTCMD;
import com.mitaza.doorbell.modle.SendCamAsyTask;

/**
 * 模块名：AlarmSetActivity
 * 功能介绍：主要显示报警的状态
 */
public class AlarmSetActivity extends BaseActivity implements BaseActivity.CamCtrlData{

    private RadioGroup motionAlarm, ioAlarm;
    private RadioButton motionAlarmClose, motionAlarmOpen, ioAlarmClose, ioAlarmOpen;
    /**
     * -1 means not yet known; the get reply overwrites each with the int read from the camera, and
     * only 0 or 1 checks a button.
     */
    private int motionAlarmSta = -1, ioAlarmSta = -1;
    /**
     * Stays false until a valid get reply, so a menu tap before then sends no settings.
     */
    private boolean isGetParams;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_set);

        motionAlarm = (RadioGroup) findViewById(R.id.alarm_stutas_radio);
        motionAlarmClose = (RadioButton) findViewById(R.id.alarm_stutas_close);
        motionAlarmOpen = (RadioButton) findViewById(R.id.alarm_stutas_open);
        ioAlarm = (RadioGroup) findViewById(R.id.alarm_io_radio);
        ioAlarmClose = (RadioButton) findViewById(R.id.alarm_io_close);
        ioAlarmOpen = (RadioButton) findViewById(R.id.alarm_io_open);

        // Everything starts disabled, so nothing can be chosen before the camera's values are
        // shown.
        motionAlarm.setEnabled(false);
        motionAlarmClose.setEnabled(false);
        motionAlarmOpen.setEnabled(false);
        ioAlarm.setEnabled(false);
        ioAlarmClose.setEnabled(false);
        ioAlarmOpen.setEnabled(false);

        if (myCamera != null) {
            showProgressDialog(this, R.string.tips_get_info);
            ((DoorBellApp) getApplication()).handler.postDelayed(runnable, 10000);
            // THREAD_POOL_EXECUTOR runs this send in parallel rather than queuing it behind other
            // AsyncTasks on the default serial executor.
            new SendCamAsyTask(myCamera, ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_REQ).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.MITAZA_DBELL_GET_PARAMS, ZILINKEXTCMD.MITAZA_DBELL_PARAMS_ALARMCFG, null));
        }

        // Each group keeps its own state for the next save.
        RadioGroup.OnCheckedChangeListener alarmListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // One listener serves both groups, and the button id decides which state changes;
                // ids outside the four buttons are ignored. The check() calls from the get reply
                // also pass through here and store the same value.
                if (motionAlarmOpen.getId() == checkedId) {
                    motionAlarmSta = 1;
                } else if (motionAlarmClose.getId() == checkedId) {
                    motionAlarmSta = 0;
                } else if (ioAlarmOpen.getId() == checkedId) {
                    ioAlarmSta = 1;
                } else if (ioAlarmClose.getId() == checkedId) {
                    ioAlarmSta = 0;
                }
            }
        };
        motionAlarm.setOnCheckedChangeListener(alarmListener);
        ioAlarm.setOnCheckedChangeListener(alarmListener);
    }

    @Override
    public void showBackUp(Toolbar toolbar, ActionBar sAB) {
        toolbar.setTitle("");
        ((TextView)toolbar.findViewById(R.id.title)).setText(R.string.alarm_set);
        this.setSupportActionBar(toolbar);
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
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item triggers the save.
        if (isGetParams) {
            new SendCamAsyTask(myCamera, ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_REQ).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.MITAZA_DBELL_SET_PARAMS, ZILINKEXTCMD.MITAZA_DBELL_PARAMS_ALARMCFG,
                            ZILINKEXTCMD.ZILINKDBELLDATAALARMCFG.parseContent(motionAlarmSta, ioAlarmSta)));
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
    public void receiveIOCtrlData(Camera camera, int avChannel,
                                  int avIOCtrlMsgType, int cmd, int subCmd, byte[] data) {
        if (camera == myCamera) {
            // 查询参数是否正确
            if (avIOCtrlMsgType == ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_RESP && cmd == ZILINKEXTCMD.MITAZA_DBELL_GET_PARAMS && subCmd == ZILINKEXTCMD.MITAZA_DBELL_PARAMS_ALARMCFG
                    && data != null && data.length >= 36) {
                removeHandlerCallBack(runnable);
                motionAlarmSta = Packet.byteArrayToInt_Little(data, 24);
                // Values other than 0 or 1 leave that group with no button checked.
                if (motionAlarmSta == 1) {
                    motionAlarm.check(motionAlarmOpen.getId());
                } else if (motionAlarmSta == 0) {
                    motionAlarm.check(motionAlarmClose.getId());
                }

                ioAlarmSta = Packet.byteArrayToInt_Little(data, 32);
                if (ioAlarmSta == 1) {
                    ioAlarm.check(ioAlarmOpen.getId());
                } else if (ioAlarmSta == 0) {
                    ioAlarm.check(ioAlarmClose.getId());
                }
                motionAlarm.setEnabled(true);
                motionAlarmOpen.setEnabled(true);
                motionAlarmClose.setEnabled(true);
                ioAlarm.setEnabled(true);
                ioAlarmOpen.setEnabled(true);
                ioAlarmClose.setEnabled(true);
                isGetParams = true;
                // Returning keeps a get reply from also being tested as a set reply.
                return;
            }
            // 设置参数是否正确
            if (avIOCtrlMsgType == ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_RESP && cmd == ZILINKEXTCMD.MITAZA_DBELL_SET_PARAMS && subCmd == ZILINKEXTCMD.MITAZA_DBELL_PARAMS_ALARMCFG
                    && data != null && data.length >= 8) {
                // The set result is a little-endian int at offset 4. Zero closes the screen; any
                // other value keeps it open for another try.
                int result = Packet.byteArrayToInt_Little(data, 4);
                removeHandlerCallBack(runnable);
                if (result == 0) {
                    Toast.makeText(this, getResources().getString(R.string.tips_set_seccuss), Toast.LENGTH_SHORT).show();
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
        // Unlike the up button, this path removes the runnable after the superclass has handled
        // back.
        removeHandlerCallBack(runnable);
    }
}
