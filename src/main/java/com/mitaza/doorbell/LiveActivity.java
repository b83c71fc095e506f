package com.mitaza.doorbell;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Monitor;
import com.tutk.IOTC.Packet;
import com.tutk.extcmd.ZILINKEXTCMD;
import com.mitaza.doorbell.constant.Constant;
import com.mitaza.doorbell.modle.SendCamAsyTask;
import com.mitaza.doorbell.uitl.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 实时预览
 * Live view of one doorbell: its video on the Monitor, listen, talk, snapshot, recording, opening
 * the door lock and hang-up. Opened from a connected row of the device list, or by ICallActivity's
 * answer with isTalkTime set, which turns listen and talk on at once. The doorbell's live time
 * (or talk time while talking), in seconds from deviceInfo.timeInfo, closes the screen.
 */
public class LiveActivity extends BaseActivity implements BaseActivity.CamCtrlData {
    private Monitor monitor;
    private ToggleButton listenBtn;
    private ToggleButton talkBtn;
    private ToggleButton recordBtn;
    private EditText lockPwd;
    private View unlockLayout;
    /**
     * True when the screen answers a call.
     */
    private boolean isTalkTime;

    /**
     * Closes the screen once the live or talk time is over.
     */
    private final Runnable timeRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.live);
        isTalkTime = getIntent().getBooleanExtra("isTalkTime", false);
        monitor = (Monitor) findViewById(R.id.monitor);
        listenBtn = (ToggleButton) findViewById(R.id.live_listen);
        talkBtn = (ToggleButton) findViewById(R.id.live_talk);
        recordBtn = (ToggleButton) findViewById(R.id.live_record);
        lockPwd = (EditText) findViewById(R.id.live_lock_pwd);
        unlockLayout = findViewById(R.id.live_unlock_layout);
        showUnlock();
        if (myCamera != null) {
            // Asks for the lock settings again; BaseActivity keeps "unlock while monitoring" in
            // deviceInfo.liveUnLockEnable and the reply shows or hides the lock row.
            new SendCamAsyTask(myCamera, ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_REQ)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.MITAZA_DBELL_GET_PARAMS, ZILINKEXTCMD.MITAZA_DBELL_PARAMS_LOCKCFG, null));
        }
        // An answered call starts listening and talking with the video (onResume).
        listenBtn.setChecked(isTalkTime);
        talkBtn.setChecked(isTalkTime);
        postTimeLimit(isTalkTime);
    }

    @Override
    public void showBackUp(Toolbar toolbar, ActionBar actionBar) {
        toolbar.setTitle("");
        ((TextView) toolbar.findViewById(R.id.title)).setText(deviceInfo.NickName);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_ab_up_white);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Shows the video, and the sound that is switched on. startShow blocks, so it runs off the UI
     * thread.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (myCamera != null) {
            monitor.attachCamera(myCamera, deviceInfo.ChannelIndex);
            final boolean listen = listenBtn.isChecked();
            final boolean talk = talkBtn.isChecked();
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    myCamera.startShow(deviceInfo.ChannelIndex);
                    if (listen) {
                        myCamera.startListening(deviceInfo.ChannelIndex);
                    }
                    if (talk) {
                        myCamera.startSpeaking(deviceInfo.ChannelIndex);
                    }
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Stops the recording, the sound and the video.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (myCamera == null) {
            return;
        }
        if (recordBtn.isChecked()) {
            recordBtn.setChecked(false);
            stopRecording();
        }
        monitor.deattachCamera();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                myCamera.stopSpeaking(deviceInfo.ChannelIndex);
                myCamera.stopListening(deviceInfo.ChannelIndex);
                myCamera.stopShow(deviceInfo.ChannelIndex);
                return null;
            }
        }.execute();
    }

    /**
     * However the screen ends (back, hang-up, time limit, the doorbell's hang-up, also after it was
     * paused), the last frame is kept for the device lists and an answered call is ended.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (myCamera != null && isFinishing()) {
            app.handler.removeCallbacks(timeRunnable);
            Bitmap last = myCamera.Snapshot(deviceInfo.ChannelIndex);
            if (last != null) {
                deviceInfo.Snapshot = last;
            }
            if (isTalkTime) {
                new SendCamAsyTask(myCamera, ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_REQ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.MITAZA_DBELL_CMD_HANGUP, 0, null));
                deviceInfo.isCall = false;
            }
        }
    }

    public void listen(View v) {
        if (listenBtn.isChecked()) {
            myCamera.startListening(deviceInfo.ChannelIndex);
        } else {
            myCamera.stopListening(deviceInfo.ChannelIndex);
        }
    }

    /**
     * Talking is limited by the doorbell's talk time from the moment it starts.
     */
    public void talk(View v) {
        if (talkBtn.isChecked()) {
            myCamera.startSpeaking(deviceInfo.ChannelIndex);
            postTimeLimit(true);
        } else {
            myCamera.stopSpeaking(deviceInfo.ChannelIndex);
        }
    }

    /**
     * Saves the current frame under DoorBellSnapshot/<UID>, adds it to the media store (the
     * pictures tab reads it there) and lets the app handler show its toast.
     */
    public void snapshot(View v) {
        Bitmap bmp = myCamera.Snapshot(deviceInfo.ChannelIndex);
        String path = Utils.createPath(deviceInfo.UID) + File.separator + Utils.getFileNameWithTime();
        if (bmp != null && Utils.saveImage(this, path, bmp)) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, path);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            app.handler.sendEmptyMessage(Constant.STS_SNAPSHOT_SCANED);
        } else {
            Toast.makeText(this, R.string.tips_snapshot_fail, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Records to DoorBell/video/<nickname>!<UID>_<time>.avi, the name LocalVideoActivity lists.
     */
    public void record(View v) {
        if (recordBtn.isChecked()) {
            File dir = new File(Environment.getExternalStorageDirectory() + "/DoorBell/video/");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            if (!myCamera.startRecording(new File(dir, deviceInfo.NickName + "!" + deviceInfo.UID + "_" + time + ".avi").getAbsolutePath())) {
                recordBtn.setChecked(false);
                Toast.makeText(this, R.string.tips_record_fail, Toast.LENGTH_SHORT).show();
            }
        } else {
            stopRecording();
        }
    }

    private void stopRecording() {
        myCamera.stopRecording();
        Toast.makeText(this, R.string.tips_record_saved, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends the open-lock command with the typed password; BaseActivity toasts the doorbell's answer.
     */
    public void unlock(View v) {
        String pwd = lockPwd.getText().toString();
        if (pwd.length() == 0) {
            Toast.makeText(this, R.string.tips_lock_pwd_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        new SendCamAsyTask(myCamera, ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_REQ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.MITAZA_DBELL_CMD_OPENLOCK, 0, ZILINKEXTCMD.ZILINKDBELLCTRLOPENLOCK.parseContent(pwd.getBytes())));
        lockPwd.setText("");
    }

    public void hangUp(View v) {
        finish();
    }

    /**
     * Closes the screen after the doorbell's talk or live time; 0 or unknown means no limit.
     */
    private void postTimeLimit(boolean talking) {
        app.handler.removeCallbacks(timeRunnable);
        if (deviceInfo.timeInfo != null) {
            int seconds = talking ? deviceInfo.timeInfo.talkTime : deviceInfo.timeInfo.liveTime;
            if (seconds > 0) {
                app.handler.postDelayed(timeRunnable, seconds * 1000L);
            }
        }
    }

    /**
     * The lock row is shown only while the doorbell allows unlocking while monitoring.
     */
    private void showUnlock() {
        unlockLayout.setVisibility(deviceInfo.liveUnLockEnable == 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, int cmd, int subCmd, byte[] data) {
        if (camera != myCamera) {
            return;
        }
        if (avIOCtrlMsgType == ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_RESP && cmd == ZILINKEXTCMD.MITAZA_DBELL_GET_PARAMS && subCmd == ZILINKEXTCMD.MITAZA_DBELL_PARAMS_LOCKCFG) {
            showUnlock();
        } else if (avIOCtrlMsgType == 0x1fff && isTalkTime && data != null
                && Packet.byteArrayToInt_Little(data, 16) == ZILINKEXTCMD.AVIOCTRL_EVENT_DOORBELL_STOP) {
            // The doorbell ended the call.
            finish();
        }
    }

    @Override
    public void registerIOTCListener() {
        registerIOTCListener(this);
    }

    @Override
    public void unregisterIOTCListener() {
        unregisterIOTCListener(this);
    }
}
