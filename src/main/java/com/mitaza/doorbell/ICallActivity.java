/*
 * Shows an incoming doorbell call over the lock screen. It attaches the camera video to a Monitor
 * view, loops a ringtone and counts down a wait time. The call ends when the count runs out, when
 * the camera sends a doorbell-stop event, or when the user refuses. Answering sends an accept
 * response and opens LiveActivity. The flags isFirstResume, isFirstPause, flag and isStopShow are
 * shared by the lifecycle callbacks and decide when a pause or resume tears down or restarts the
 * stream and ringtone. quit stops both, clears deviceInfo.isCall and finishes, and opens
 * MainActivity when app.showActivityCount is at most 1.
 */
package com.mitaza.doorbell;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Monitor;
import com.tutk.IOTC.Packet;
import com.tutk.extcmd.ZILINKEXTCMD;
import com.mitaza.doorbell.bean.DeviceInfo;
import com.mitaza.doorbell.bean.MyCamera;
import com.mitaza.doorbell.constant.Constant;
import com.mitaza.doorbell.modle.SendCamAsyTask;
import com.mitaza.doorbell.uitl.Utils;

public class ICallActivity extends BaseActivity implements BaseActivity.CamCtrlData {
    private Monitor monitor = null;
    private TextView title;
    /**
     * Seconds left before the call times out. setTime sets it from the device's talk wait time
     * minus mDoneTime, and timeRunnable counts it down.
     */
    private int time = 60;
    /**
     * Seconds of the call that had already passed before this screen opened. It comes from the
     * "done_time" extra and is subtracted from the wait time.
     */
    private int mDoneTime = 0;
    /**
     * While true, onPause stops the ringtone and the stream. answerCall and quit clear it, so the
     * pause that follows their finish leaves the stream alone. onNewIntent sets it again.
     */
    private boolean isStopShow = true;
    private MediaPlayer mMediaPlayer;
    /**
     * Stays true until a resume happens outside the keyguard, so the first resume does not
     * reattach the stream that onCreate already started.
     */
    public boolean isFirstResume = true;
    public boolean isFirstPause = true;
    /**
     * True when the keyguard was showing at onCreate or onRestart. While true, onResume and
     * onPause leave isFirstResume and isFirstPause as they are.
     */
    public boolean flag = false;

    /**
     * Runs once a second on the app handler and reposts itself until time reaches zero, then calls
     * quit instead. With time 3, the ticks at 1, 2 and 3 seconds bring it to 0, and the tick at 4
     * seconds quits.
     */
    private Runnable timeRunnable = new Runnable() {
        @Override
        public void run() {
            if (time <= 0) {
                quit();
            } else {
                time--;
                app.handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The window feature and the lock-screen flags are set before super.onCreate and
        // setContentView, so the screen can turn on and show over the keyguard.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.icall);
        KeyguardManager mKeyguardManager = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        // Recorded so onResume and onPause can tell that this start happened under the keyguard.
        flag = mKeyguardManager.inKeyguardRestrictedInputMode();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // done_time arrives as a long and is narrowed to int seconds.
            mDoneTime = (int) bundle.getLong("done_time", 0l);
            deviceInfo.isCall = bundle.getBoolean("isCall");
        }
        title = (TextView) findViewById(R.id.title);
        monitor = (Monitor) findViewById(R.id.monitor);
        title.setText(deviceInfo.NickName);
        monitor.setMaxZoom(3.0f);
        monitor.attachCamera(myCamera, deviceInfo.ChannelIndex);
        if (myCamera != null) {
            myCamera.setSupportStream((byte) 0);
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // Connecting blocks, so it runs off the main thread. If a session already
                    // exists, only the show is started on the device's channel.
                    if (!myCamera.isSessionConnected()) {
                        myCamera.connect(deviceInfo.UID, deviceInfo.View_Password);
                        myCamera.start(0, deviceInfo.View_Account, deviceInfo.View_Password);
                        myCamera.sendIOCtrl(0, 0x328, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
                        myCamera.sendIOCtrl(0, 0x330, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
                    }
                    myCamera.startShow(deviceInfo.ChannelIndex);
                    return null;
                }
            }.execute();
        }
        // setTime runs before the first tick is posted, so the countdown starts from the device's
        // wait time and not from the default field value.
        startRingtone();
        setTime();
        app.handler.postDelayed(timeRunnable, 1000);
    }

    @Override
    public void showBackUp(Toolbar toolbar, ActionBar actionBar) {
    }

    @Override
    public void receiveIOCtrlData(Camera m, int sessionChannel, int avIOCtrlMsgType, int cmd, int subCmd, byte[] data) {
        if (myCamera == m) {
            // Only this message type from this activity's own camera is inspected. The
            // little-endian int at byte offset 16 of the payload holds the event type.
            if (avIOCtrlMsgType == 0x1fff) {
                int session_index = Packet.byteArrayToInt_Little(data, 12);
                int type = Packet.byteArrayToInt_Little(data, 16);
                // the doorbell hung up the call
                if (type == ZILINKEXTCMD.AVIOCTRL_EVENT_DOORBELL_STOP) {
                    quit();
                }
            }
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

    public void hangUp(View v) {
        // The pending tick is removed and the reference dropped, so the countdown cannot call quit
        // again while this call is ending.
        app.handler.removeCallbacks(timeRunnable);
        timeRunnable = null;
        if (myCamera != null) {
            SendCamAsyTask task = new SendCamAsyTask(myCamera, ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_REQ);
            // Sends a refuse response carrying the view account bytes on the thread pool executor,
            // so it runs alongside the serial stream-stop task that quit starts.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.MITAZA_DBELL_CMD_CALLRESP, 0, ZILINKEXTCMD.ZILINKDBELLCTRLCALLRESP.parseContent(Constant.ANSWER_REFUSE, deviceInfo.View_Account.getBytes())));
            deviceInfo.isCall = false;
        }
        quit();
    }

    public void answerCall(View v) {
        // Clearing this keeps the onPause after finish from detaching the monitor and stopping the
        // show while LiveActivity opens.
        isStopShow = false;
        app.handler.removeCallbacks(timeRunnable);
        timeRunnable = null;
        stopRingtone();
        if (myCamera != null) {
            SendCamAsyTask task = new SendCamAsyTask(myCamera, ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_REQ);
            // Same payload layout as in hangUp, but with ANSWER_CALL in place of ANSWER_REFUSE.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.MITAZA_DBELL_CMD_CALLRESP, 0, ZILINKEXTCMD.ZILINKDBELLCTRLCALLRESP.parseContent(Constant.ANSWER_CALL, deviceInfo.View_Account.getBytes())));
            Intent itent = new Intent(ICallActivity.this, LiveActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("uuid", myCamera.getUUID());
            bundle.putString("uid", myCamera.getUID());
            bundle.putBoolean("isTalkTime", true);
            itent.putExtras(bundle);
            startActivity(itent);
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        final MyCamera camera = Utils.findCam(intent);
        final DeviceInfo devInfo = Utils.findDev(intent);
        // Nothing changes when the intent names the current camera or no camera. A different
        // camera clears the old device's call flag and takes its own isCall from the intent.
        if (camera != null && camera != myCamera) {
            deviceInfo.isCall = false;
            devInfo.isCall = intent.getBooleanExtra("isCall", false);
            isStopShow = true;
            stopRingtone();
            if (myCamera != null) {
                // Set so the onResume that follows this intent does not attach and start the show
                // again, since the background task below already does both.
                isFirstResume = true;
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // The old camera is detached and its channel stopped before the fields
                        // switch. Then the new camera is attached and shown on its own channel
                        // index.
                        deattachCamera();
                        myCamera.stopShow(deviceInfo.ChannelIndex);
                        myCamera = camera;
                        deviceInfo = devInfo;
                        attachCamera(myCamera, deviceInfo.ChannelIndex);
                        myCamera.startShow(deviceInfo.ChannelIndex);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        // Runs on the main thread after the swap, so setTime reads the new
                        // device's wait time.
                        startRingtone();
                        setTime();
                    }
                }.execute();
            }
            // Any pending tick is removed before reposting, so only one countdown runs for the new
            // call.
            app.handler.removeCallbacks(timeRunnable);
            app.handler.postDelayed(timeRunnable, 1000);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        KeyguardManager mKeyguardManager =(KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        // If the keyguard is up on restart, both first-pass flags are reset so the next onResume
        // skips reattaching. flag is then cleared, so that same resume sets isFirstResume back to
        // false.
        flag = mKeyguardManager.inKeyguardRestrictedInputMode();
        if (flag) {
            isFirstResume = true;
            isFirstPause = true;
        }
        if (flag) {
            flag = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a pause that tore things down, this restarts the ringtone on the main thread, then
        // reattaches the monitor and restarts the show in the background.
        if (!isFirstResume) {
            if (myCamera != null) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        startRingtone();
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        attachCamera(myCamera, deviceInfo.ChannelIndex);
                        myCamera.startShow(deviceInfo.ChannelIndex);
                        return null;
                    }
                }.execute();
            }
        }
        // isFirstResume only drops to false outside the keyguard, so resumes made while locked
        // since onCreate skip the reattach.
        if (!flag) {
            isFirstResume = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!flag) {
            isFirstPause = false;
        }
        // Teardown happens only after a first pause outside the keyguard, and only while
        // isStopShow is still true, which rules out pauses after answerCall or quit.
        if (!isFirstPause && isStopShow) {
            if (myCamera != null) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        stopRingtone();
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        deattachCamera();
                        myCamera.stopShow(deviceInfo.ChannelIndex);
                        return null;
                    }
                }.execute();
            }
        }
    }

    /**
     * Both orientations rebuild the same layout. The old monitor is detached first; title and
     * monitor then point at new views, so the camera is attached again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            deattachCamera();
            setContentView(R.layout.icall);
            title = (TextView) findViewById(R.id.title);
            monitor = (Monitor) findViewById(R.id.monitor);
            title.setText(deviceInfo.NickName);
            monitor.setMaxZoom(3.0f);
            monitor.attachCamera(myCamera, deviceInfo.ChannelIndex);
        } else if (this.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT) {
            deattachCamera();
            setContentView(R.layout.icall);
            title = (TextView) findViewById(R.id.title);
            monitor = (Monitor) findViewById(R.id.monitor);
            title.setText(deviceInfo.NickName);
            monitor.setMaxZoom(3.0f);
            monitor.attachCamera(myCamera, deviceInfo.ChannelIndex);
        }
    }

    private void startRingtone() {
        // The value is a raw resource id and not a URI. -1 skips playback.
        int resId = getRingtoneUri();
        if (resId != -1) {
            // Any existing player is released first, so repeated starts from resume or a new
            // intent never overlap two ringtones.
            stopRingtone();
            mMediaPlayer = MediaPlayer.create(ICallActivity.this, resId);
            mMediaPlayer.setLooping(true);
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    try {
                        // An IllegalStateException from start is ignored.
                        mp.start();
                    } catch (IllegalStateException e) {
                    }
                }
            });
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // The player is released and the field cleared. Returning true marks the error
                    // as handled, so MediaPlayer does not also call a completion listener.
                    mp.stop();
                    mp.reset();
                    mp.release();
                    mMediaPlayer = null;
                    return true;
                }
            });
        }
    }

    public void stopRingtone() {
        if (mMediaPlayer != null) {
            try {
                // An IllegalStateException here is swallowed, which skips the remaining release
                // steps and leaves the field set.
                mMediaPlayer.stop();
                mMediaPlayer.reset();
                mMediaPlayer.release();
                mMediaPlayer = null;
            } catch (IllegalStateException e) {
            }
        }
    }

    private int getRingtoneUri() {
        SharedPreferences sharedPreferences = getSharedPreferences("musicPath",
                MODE_PRIVATE);
        // ringtone resource id chosen by the user, default ringtone otherwise
        return sharedPreferences.getInt("music", R.raw.shix);
    }

    /**
     * Clearing isStopShow keeps the onPause after finish from repeating the teardown, and removing
     * the countdown keeps it from calling quit again. isCall is reset only after the stream has
     * stopped.
     */
    private void quit() {
        // isStopShow is cleared and the tick removed before the async teardown, so neither onPause
        // nor the countdown starts a second teardown.
        isStopShow = false;
        app.handler.removeCallbacks(timeRunnable);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                stopRingtone();
            }

            @Override
            protected Void doInBackground(Void... params) {
                deattachCamera();
                myCamera.stopShow(deviceInfo.ChannelIndex);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                deviceInfo.isCall = false;
            }
        }.execute();
        if (app.showActivityCount <= 1) {
            Intent itent = new Intent(ICallActivity.this, MainActivity.class);
            startActivity(itent);
        }
        finish();
    }

    private void setTime() {
        // Uses timeInfo.talkWaitTime when present and nonzero, otherwise 60, then subtracts
        // mDoneTime. A wait of 30 with a done time of 12 leaves 18. A done time at or past the
        // wait leaves 0 or less, and the first tick then quits.
        time = deviceInfo.timeInfo != null && deviceInfo.timeInfo.talkWaitTime != 0 ? deviceInfo.timeInfo.talkWaitTime : 60;
        time = time - mDoneTime;
    }

    private void attachCamera(MyCamera camera, int avChanell) {
        if (monitor != null) {
            monitor.attachCamera(camera, avChanell);
        }
    }

    private void deattachCamera() {
        if (monitor != null) {
            monitor.deattachCamera();
        }
    }
}
