/*
 * Serves as the shared base for the app's activities: one application-wide handler takes camera
 * connection and IO-control messages and passes them on to registered listeners. Each message is
 * matched by UUID against the static deviceInfoList and cameraList. The handler updates the
 * matched DeviceInfo's status fields, then notifies listeners through updateDevStutas,
 * recCamCtrlData or recCamFile2. onCreate creates that handler once on the DoorBellApp object, and
 * subclasses attach and detach their listeners through the abstract register and unregister hooks
 * called in onStart and onStop. Toolbar setup and a reusable progress dialog are handled here too.
 */
package com.mitaza.doorbell;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.tencent.android.tpush.XGPushConfig;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;
import com.tutk.extcmd.ZILINKEXTCMD;
import com.mitaza.doorbell.bean.DeviceInfo;
import com.mitaza.doorbell.bean.MyCamera;
import com.mitaza.doorbell.bean.TimeInfo;
import com.mitaza.doorbell.bean.WhiteListInfo;
import com.mitaza.doorbell.constant.Constant;
import com.mitaza.doorbell.modle.SendCamAsyTask;
import com.mitaza.doorbell.uitl.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * app 基类
 *
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * 设备列表
     */
    public static final List<DeviceInfo> deviceInfoList = new ArrayList<>();
    /**
     * 摄像机列表
     */
    public final static List<MyCamera> cameraList = new ArrayList<>();
    public static int screenHeight;
    public static int screenWidth;
    /**
     * 保存 uid
     */
    public static String uid = null;
    /**
     * 监听器列表
     */
    private static final List<IOTCListener> mIOTCListenerList = new ArrayList<>();
    /**
     * IOTC 广播接受 消息 消息包装类
     */
    public static class MyHandler extends Handler {
        /**
         * Must be set with setmCxt before any message that shows a toast, starts an activity or
         * reads a push token. onCreate passes the application context here.
         */
        private Context mCxt;
        /**
         * Holds the activity that created the handler only weakly, so the handler kept on the
         * application object does not keep that activity alive.
         */
        private WeakReference<BaseActivity> weakReference = null;

        public MyHandler(BaseActivity activity) {
            weakReference = new WeakReference<>(activity);
        }

        public void setmCxt(Context mCxt) {
            this.mCxt = mCxt;
        }

        /**
         * Reads "requestDevice", "sessionChannel" and "data" from the message bundle, finds the
         * device and camera with that UUID, then acts on msg.what. dev or camera stays null when
         * no entry matches.
         */
        @Override
        public void handleMessage(Message msg) {
            int i = 0;
            DeviceInfo dev = null;
            Bundle bd = msg.getData();
            String uuid = bd.getString("requestDevice");
            int avChannel = bd.getInt("sessionChannel");
            byte[] results = bd.getByteArray("data");
            // The first case-insensitive match wins. equalsIgnoreCase returns false for a null
            // argument, so a message without "requestDevice" finds neither a device nor a camera.
            for (i = 0; i < deviceInfoList.size(); i++) {
                if (deviceInfoList.get(i).UUID.equalsIgnoreCase(uuid)) {
                    dev = deviceInfoList.get(i);
                    break;
                }
            }

            MyCamera camera = null;
            for (i = 0; i < cameraList.size(); i++) {
                if (cameraList.get(i).getUUID().equalsIgnoreCase(uuid)) {
                    camera = cameraList.get(i);
                    break;
                }
            }


            switch (msg.what) {
                // Forwards arg1 and arg2 as cmd and subCmd with no payload. This happens even when
                // camera is null.
                case -10:/*Camera  接收广播 数据*/
                    recCamCtrlData(camera, avChannel, msg.what,
                            msg.arg1,
                            msg.arg2,
                            null);
                    break;
                case Constant.STS_CHANGE_CAM:
                    updateDevStutas(dev);
                    break;
                case 0:
                    // Marks the device offline without updating Status or notifying any listener.
                    if (camera != null && dev != null) {
                        dev.Online = false;
                    }
                    break;
                case Camera.CONNECTION_STATE_CONNECTING:
                    if (camera != null && dev != null) {
                        dev.Status = R.string.connstus_connecting;
                        dev.Online = false;
                        BaseActivity.updateDevStutas(dev);
                    }
                    break;
                case Camera.CONNECTION_STATE_CONNECTED:
                    // Reports connected only when both the session and the given AV channel are
                    // connected. Otherwise the message changes nothing.
                    if (camera != null && camera.isSessionConnected()
                            && camera.isChannelConnected(avChannel)) {
                        if (dev != null) {
                            dev.Status = R.string.connstus_connected;
                            dev.Online = true;
                            BaseActivity.updateDevStutas(dev);
                        }
                    }
                    break;
                case Camera.CONNECTION_STATE_DISCONNECTED:
                    if (dev != null) {
                        dev.Status = R.string.connstus_disconnect;
                        dev.Online = false;
                        BaseActivity.updateDevStutas(dev);
                    }
                    if (camera != null) {
                        // Besides marking the device disconnected, this also tears down the
                        // camera's connection.
                        camera.disconnect();
                    }
                    break;
                case Camera.CONNECTION_STATE_UNKNOWN_DEVICE:
                    if (dev != null) {
                        dev.Status = R.string.connstus_unknown_device;
                        dev.Online = false;
                        BaseActivity.updateDevStutas(dev);
                    }
                    break;
                case Camera.CONNECTION_STATE_WRONG_PASSWORD:
                    if (dev != null) {
                        dev.Status = R.string.connstus_wrong_password;
                        dev.Online = false;
                        BaseActivity.updateDevStutas(dev);
                    }
                    if (camera != null) {
                        camera.disconnect();
                    }
                    break;
                // Code 6 is handled exactly like the disconnected state.
                case 6:
                    if (dev != null) {
                        dev.Status = R.string.connstus_disconnect;
                        dev.Online = false;
                        BaseActivity.updateDevStutas(dev);
                    }
                    if (camera != null) {
                        camera.disconnect();
                    }
                    break;
                case Camera.CONNECTION_STATE_CONNECT_FAILED:
                    if (dev != null) {
                        dev.Status = R.string.connstus_connection_failed;
                        dev.Online = false;
                        BaseActivity.updateDevStutas(dev);
                    }
                    if (camera != null) {
                        // Unlike the disconnect and wrong-password cases, a failed connect does
                        // not call disconnect. It only calls setmThreadConnectDevForNull on the
                        // camera.
                        camera.setmThreadConnectDevForNull();
                    }
                    break;
                // Each image path goes into alarmLogMap for eventType 1 or callLogMap for
                // eventType 2, keyed through dir. The bitmap in msg.obj is forwarded to
                // CamRecvFile2 listeners whatever the event type.
                case 9:/*报警图片获取完成，通过handle 进行 广播接收*/
                    String dir = bd.getString("dir");
                    String path = bd.getString("path");
                    byte eventType = bd.getByte("eventType");
                    byte totalNums = bd.getByte("totalNums");
                    byte imgIndex = bd.getByte("imgIndex");
                    if (eventType == 1) {
                        Utils.getImgPaths(dir, alarmLogMap, path);
                    } else if (eventType == 2) {
                        Utils.getImgPaths(dir, callLogMap, path);
                    }
                    recCamFile2(camera, avChannel, (Bitmap) msg.obj, dir,
                            path, eventType, totalNums, imgIndex);
                    break;
                case 10:
                    // Empties both static path maps, so listeners built on them start again from
                    // nothing.
                    alarmLogMap.clear();
                    callLogMap.clear();
                    break;
                // Does nothing unless a device matched. If the pending uid from a "call_uid" extra
                // equals this device's UID, it sends one call-status GET on channel 0 and clears
                // uid, so that request goes out only once per extra.
                case 11:
                    if (dev != null) {
                        if (uid != null) {
                            if (uid.equals(dev.UID)) {
                                byte[] bgdata = ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.MITAZA_DBELL_GET_PARAMS, ZILINKEXTCMD.MITAZA_DBELL_PARAMS_CALLSTATUS, null);

                                camera.sendIOCtrl(0, ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_REQ, bgdata);

                                uid = null;
                            }
                        }
                        // operType 0 is passed in both push-token buffers built below.
                        int operType = 0;
                        byte[] xgBuf = ZILINKEXTCMD.ZILINKPUSHTOKENCONFIGBUF.parseContent(
                                Constant.MOBILETYPE,
                                XGPushConfig.getToken(mCxt),
                                "YOUR_XG_ACCESS_ID",
                                "YOUR_XG_ACCESS_KEY",
                                "YOUR_XG_SECRET_KEY",
                                operType,
                                dev.NickName);
                        String appKey = "YOUR_JPUSH_APP_KEY";//极光
                        String Key_Bcack = "YOUR_JPUSH_APP_KEY";//备用
                        String MasterSecret = "YOUR_JPUSH_MASTER_SECRET";//极光
                        // Same buffer layout as the first one, but with the MOBILETYPEJPUSH type,
                        // the JPush registration ID and the second set of keys.
                        byte[] jgBuf = ZILINKEXTCMD.ZILINKPUSHTOKENCONFIGBUF.parseContent(
                                Constant.MOBILETYPEJPUSH,
                                JPushInterface.getRegistrationID(mCxt),
                                appKey,
                                Key_Bcack,
                                MasterSecret,
                                operType,
                                dev.NickName);
                        // Runs on the shared thread pool instead of the handler's thread. Four
                        // payloads are passed in this order: audio-out format request, first token
                        // add, lock-config GET, second token add.
                        SendCamAsyTask sendCamAsyTask = new SendCamAsyTask(camera, 810,
                                ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_REQ,
                                ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_REQ,
                                ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_REQ);
                        sendCamAsyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent(),
                                ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(
                                        ZILINKEXTCMD.MITAZA_PUSH_ADD_TOKEN, 7,
                                        xgBuf),
                                ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(
                                        ZILINKEXTCMD.MITAZA_DBELL_GET_PARAMS, ZILINKEXTCMD.MITAZA_DBELL_PARAMS_LOCKCFG, null),
                                ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(
                                        ZILINKEXTCMD.MITAZA_PUSH_ADD_TOKEN, 7,
                                        jgBuf)
                        );
                    }
                    break;
                case Constant.STS_SNAPSHOT_SCANED:
                    // Uses mCxt, so setmCxt must have run before this code arrives.
                    Toast.makeText(mCxt, mCxt.getResources().getString(R.string.tips_snapshot_ok), Toast.LENGTH_SHORT).show();
                    break;
                case Constant.STS_CHANGE_SNAPSHOT:
                    updateDevStutas(dev);
                    break;
                // The stream definitions are cleared first, so a missing or short payload leaves
                // the camera with none. The payload is a 4-byte little-endian count followed by
                // 8-byte entries.
                case 809:
                    if (camera != null) {
                        camera.clearStreamDefs();
                        if (results == null || results.length < 4) {
                            break;
                        }
                        int count = Packet.byteArrayToInt_Little(results, 0);
                        // Clamps count to the entries that actually fit. A 20-byte payload gives
                        // (20-4)/8 = 2, so a claimed count of 5 becomes 2 and the copy below stays
                        // in bounds.
                        int maxCount = (results.length - 4) / 8;
                        if (count > maxCount) {
                            count = maxCount;
                        }
                        // Streams are added and started only for channel 0 on a camera that
                        // reports multi-stream support. Each one is started on its own channel
                        // with the camera's account and password.
                        if (avChannel == 0 && camera.getMultiStreamSupported(0)) {
                            for (i = 0; i < count; ++i) {
                                byte[] ctx = new byte[8];
                                System.arraycopy(results, 4 + i * 8, ctx, 0, 8);
                                AVIOCTRLDEFs.SStreamDef stremadef = new AVIOCTRLDEFs.SStreamDef(ctx);
                                camera.addStreamDef(stremadef);
                                camera.start(stremadef.channel, camera.getAcc(), camera.getPassword());
                            }
                        }
                    }
                    break;
                case 817:
                    if (camera != null) {
                        // Forwarded with cmd and subCmd set to -1, because these codes carry only
                        // the raw payload.
                        recCamCtrlData(camera, avChannel, msg.what, -1, -1, results);
                    }
                    break;
                case 833:
                case 835:
                case 837:
                    // Codes 833, 835 and 837 are forwarded the same way as 817.
                    if (camera != null) {
                        recCamCtrlData(camera, avChannel, msg.what, -1, -1, results);
                    }
                    break;
                case 897:
                    if (results[4] == 0) {
                    }
                    break;
                case 8191:
                    // Layout read here: an 8-byte time struct at offset 0, a little-endian index
                    // at 12 and the event code at 16, so the payload needs at least 20 bytes.
                    if (results != null) {
                        byte[] alarmTime = new byte[8];
                        System.arraycopy(results, 0, alarmTime, 0, 8);
                        AVIOCTRLDEFs.STimeDay alarmInfos = new AVIOCTRLDEFs.STimeDay(alarmTime);
                        int alarmIndex = Packet.byteArrayToInt_Little(results, 12);
                        int events = Packet.byteArrayToInt_Little(results, 16);
                        if (events == ZILINKEXTCMD.AVIOCTRL_EVENT_DOORBELL_START) {// 门铃被按下
                            // For a doorbell press, listeners get the event constant as cmd, so
                            // they can tell it apart from other 8191 events, which carry -1.
                            recCamCtrlData(camera, avChannel, msg.what, ZILINKEXTCMD.AVIOCTRL_EVENT_DOORBELL_START, -1, results);
                            // The call screen opens only when dev.isCall is not already set, so a
                            // second press during a call starts no new screen.
                            if (dev != null && !dev.isCall){
                                Intent intent = new Intent(mCxt, ICallActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("uuid", camera.getUUID());
                                bundle.putString("uid", camera.getUID());
                                bundle.putBoolean("isCall", true);
                                intent.putExtras(bundle);
                                /*FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS*/
                                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK);
                                mCxt.startActivity(intent);
                            }
                        } else {
                            recCamCtrlData(camera, avChannel, msg.what, -1, -1, results);
                        }
                    }
                    break;
                case ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_RESP:
                    if (results != null) {
                        // Every extended GET response has the command at offset 0 and the
                        // sub-command at offset 8, both little-endian. The pair picks the branch
                        // below.
                        int cmd = Packet.byteArrayToInt_Little(results, 0);
                        int subCmd = Packet.byteArrayToInt_Little(results, 8);

                        if (cmd == ZILINKEXTCMD.MITAZA_DBELL_GET_PARAMS && subCmd == ZILINKEXTCMD.MITAZA_DBELL_PARAMS_SYSTEMCFG) {// 预览、对讲时间
                            // The three durations sit at offsets 32, 36 and 40. A TimeInfo is
                            // created on the first response and updated in place after that.
                            int liveviewTime = Packet.byteArrayToInt_Little(results, 32);
                            int talkTime = Packet.byteArrayToInt_Little(results, 36);
                            int talkWaitTime = Packet.byteArrayToInt_Little(results, 40);

                            if (dev != null) {
                                if (dev.timeInfo == null) {
                                    TimeInfo timeInfo = new TimeInfo();
                                    timeInfo.liveTime = liveviewTime;
                                    timeInfo.talkTime = talkTime;
                                    timeInfo.talkWaitTime = talkWaitTime;
                                    dev.timeInfo = timeInfo;
                                } else {
                                    dev.timeInfo.liveTime = liveviewTime;
                                    dev.timeInfo.talkTime = talkTime;
                                    dev.timeInfo.talkWaitTime = talkWaitTime;
                                }
                            }
                            if (camera != null) {
                                recCamCtrlData(camera, avChannel, msg.what, cmd, subCmd, results);
                            }


                        } else if (cmd == ZILINKEXTCMD.MITAZA_DBELL_GET_PARAMS && subCmd == ZILINKEXTCMD.MITAZA_DBELL_PARAMS_LOCKCFG) {
                            // Stores the unlock-enable word from offset 32 on the device before
                            // forwarding.
                            int dwUnLockEnable = Packet.byteArrayToInt_Little(results, 32);

                            if (dev != null) {
                                dev.liveUnLockEnable = dwUnLockEnable;
                            }
                            if (camera != null) {
                                recCamCtrlData(camera, avChannel, msg.what, cmd, subCmd, results);
                            }
                        } else if (cmd == ZILINKEXTCMD.MITAZA_DBELL_GET_PARAMS && subCmd == ZILINKEXTCMD.MITAZA_DBELL_PARAMS_USERCFG) {
                            // Reads three fixed 204-byte user records starting at offset 24;
                            // record i starts at 24 + i*204, so record 2 starts at 432. The
                            // payload therefore needs at least 636 bytes.
                            int dwPassCount = 3;
                            byte[] tmpData = new byte[204];
                            // These two 32-byte buffers are reused for every record. Each copy
                            // overwrites all 32 bytes, so nothing carries over from the previous
                            // record.
                            byte[] nameByte = new byte[32];
                            byte[] pwdByte = new byte[32];
                            for (int Index = 0; Index < dwPassCount; Index++) {
                                System.arraycopy(results, 24 + Index * 204, tmpData, 0, 204);
                                WhiteListInfo userIfno = new WhiteListInfo();
                                // Inside each record, the priority is at 8, the name at 12 and the
                                // password at 44, each field being 32 bytes.
                                userIfno.dwPriority = Packet.byteArrayToInt_Little(tmpData, 8);
                                System.arraycopy(tmpData, 12, nameByte, 0, 32);
                                System.arraycopy(tmpData, 12, nameByte, 0, 32);
                                userIfno.name = Utils.getString(nameByte);
                                System.arraycopy(tmpData, 44, pwdByte, 0, 32);
                                userIfno.pwd = Utils.getString(pwdByte);
                                if (dev != null) {
                                    // Assumes dev.userInfos holds at least three slots.
                                    dev.userInfos[Index] = userIfno;
                                }
                            }
                            if (dev != null) {
                                // isSafe becomes false only when the saved account equals the
                                // first user's name and the saved password equals "admin",
                                // ignoring case. isShowSafeTips is raised once per isCheckSecurity
                                // request.
                                if (dev.View_Account != null && dev.userInfos[0] != null && dev.View_Account.equals(dev.userInfos[0].name)) {
                                    if ("admin".equalsIgnoreCase(dev.View_Password)) {
                                        dev.isSafe = false;
                                        if (dev.isCheckSecurity) {
                                            dev.isCheckSecurity = false;
                                            dev.isShowSafeTips = true;
                                        }
                                    } else {
                                        dev.isSafe = true;
                                    }
                                } else {
                                    dev.isSafe = true;
                                }
                            }
                            if (dev != null) BaseActivity.updateDevStutas(dev);

                            if (camera != null) {
                                recCamCtrlData(camera, avChannel, msg.what, cmd, subCmd, results);
                            }
                        } else if (cmd == ZILINKEXTCMD.MITAZA_DBELL_GET_PARAMS && subCmd == ZILINKEXTCMD.MITAZA_DBELL_PARAMS_CALLSTATUS) {/*呼叫状态，回调*/
                            // The item word at offset 28 must be 1 for a finished call. Otherwise
                            // a toast is shown instead.
                            int cmdItem = Packet.byteArrayToInt_Little(results, 28);
                            if (cmdItem == 1) {
                                // Start fields are words at offsets 32 to 52 and end fields at 60
                                // to 80. Years are stored as an offset from 2000, and months are
                                // shifted down by one because Calendar months start at zero.
                                int startYear = Packet.byteArrayToInt_Little(results, 32) + 2000;
                                int startMonth = Packet.byteArrayToInt_Little(results, 36) - 1;
                                int startDay = Packet.byteArrayToInt_Little(results, 40);
                                int startHour = Packet.byteArrayToInt_Little(results, 44);
                                int startMinu = Packet.byteArrayToInt_Little(results, 48);
                                int startSec = Packet.byteArrayToInt_Little(results, 52);

                                int endYear = Packet.byteArrayToInt_Little(results, 60) + 2000;
                                int endMonth = Packet.byteArrayToInt_Little(results, 64) - 1;
                                int endDay = Packet.byteArrayToInt_Little(results, 68);
                                int endHour = Packet.byteArrayToInt_Little(results, 72);
                                int endMinu = Packet.byteArrayToInt_Little(results, 76);
                                int endSec = Packet.byteArrayToInt_Little(results, 80);


                                // One Calendar is reused for both times. set() replaces all six
                                // fields, and the milliseconds from getInstance stay the same in
                                // both, so they cancel out in the difference.
                                Calendar mSCalendar = Calendar.getInstance();
                                mSCalendar.set(startYear, startMonth, startDay, startHour, startMinu, startSec);
                                long ts1 = mSCalendar.getTime().getTime();


                                mSCalendar.set(endYear, endMonth, endDay, endHour, endMinu, endSec);
                                long ts2 = mSCalendar.getTime().getTime();
                                if (camera != null) {
                                    Intent intent = new Intent();
                                    intent.setClass(mCxt, ICallActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("uuid", camera.getUUID());
                                    bundle.putString("uid", camera.getUID());
                                    // The duration is in whole seconds: a start of 10:00:05 and an
                                    // end of 10:01:35 on the same day gives 90000 / 1000 = 90.
                                    bundle.putLong("done_time", (ts2 - ts1) / 1000);
                                    System.out.println(" callStuats done_time = " + (ts2 - ts1) / 1000);
                                    intent.putExtras(bundle);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                    Log.i("IOTCamera", "MITAZA_DBELL_PARAMS_CALLSTATUS");
                                    mCxt.startActivity(intent);
                                }
                            } else {
                                Toast.makeText(mCxt, R.string.tips_call_status2, Toast.LENGTH_SHORT).show();
                            }
                        } else if (camera != null) {
                            recCamCtrlData(camera, avChannel, msg.what, cmd, subCmd, results);
                        }
                    }
                    break;
                case ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_RESP:
                    if (results != null) {
                        int cmd = Packet.byteArrayToInt_Little(results, 0);
                        int subCmd = Packet.byteArrayToInt_Little(results, 8);
                        // An open-lock reply only shows a toast, with status 0 at offset 4 meaning
                        // success. It is not forwarded to listeners.
                        if (cmd == ZILINKEXTCMD.MITAZA_DBELL_CMD_OPENLOCK) {
                            int status = Packet.byteArrayToInt_Little(results, 4);
                            if (status == 0) {
                                Toast.makeText(mCxt, mCxt.getResources().getString(R.string.tips_open_lock_successfull), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(mCxt, mCxt.getResources().getString(R.string.tips_open_lock_fail), Toast.LENGTH_SHORT).show();
                            }
                        } else if (camera != null) {
                            recCamCtrlData(camera, avChannel, msg.what, cmd, subCmd, results);
                        }

                    }
                    break;
                default:
                    break;
            }

            // After every message, when both the device and the camera were found, the camera's
            // session mode is copied onto the device.
            if (dev != null && camera != null) {
                dev.Mode = camera.getSessionMode();
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Static path maps shared by all activities. Case 9 fills them through Utils.getImgPaths and
     * case 10 clears them.
     */
    static protected Map<String, List<String>> callLogMap = new HashMap<>();
    static protected Map<String, List<String>> alarmLogMap = new HashMap<>();

    /**
     * 进度对话框
     */
    private ProgressDialog progressDialog;

    /**
     * Private marker type: callers register instances of the public sub-interfaces, and each
     * dispatch method picks only the sub-type it serves.
     */
    private interface IOTCListener {
    }

    /**
     * 广播接受和发送数据接口
     */
    public interface CamStatusInfo extends IOTCListener {
        /**
         * Called on the handler's thread with the updated DeviceInfo after any status change.
         */
        void statusInfo(DeviceInfo devInfo);
    }

    /**
     * 广播接受
     */
    public interface CamCtrlData extends IOTCListener {
        /**
         * cmd and subCmd are -1 for codes that carry no command header. data may be null for code
         * -10.
         */
        void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, int cmd, int subCmd, byte[] data);
    }

    public interface CamRecvFile extends IOTCListener {
        /**
         * Dispatched by recCamFile with a date string instead of a directory and path.
         */
        void recvFile(Camera camera, int avChannel, Bitmap bmp, String date, int eventType, int totalNums, int imgIndex);
    }

    public interface CamRecvFile2 extends IOTCListener {
        /**
         * Receives the bitmap and image path for each image delivered with message code 9.
         */
        void recvFile(Camera camera, int avChannel, Bitmap bmp, String dir, String path, byte eventType, byte totalNums, byte imgIndex);
    }

    /**
     * Resolved from the starting intent in onCreate before super.onCreate runs. Either may be null
     * if the intent matches no camera or device.
     */
    protected volatile DeviceInfo deviceInfo;
    protected volatile MyCamera myCamera;
    protected DoorBellApp app;

    /**
     * 注册 广播
     */
    public static boolean registerIOTCListener(IOTCListener k) {
        // Uses contains, so an object already in the list is not added again, and the call returns
        // false for it.
        boolean ret = false;
        if (!mIOTCListenerList.contains(k)) {
            mIOTCListenerList.add(k);
            ret = true;
        }
        return ret;
    }

    /**
     * 解除广播
     */
    public static boolean unregisterIOTCListener(IOTCListener k) {
        // Returns false when the listener was not registered, so a second unregister does nothing.
        boolean ret = false;
        if (mIOTCListenerList.contains(k)) {
            mIOTCListenerList.remove(k);
            ret = true;
        }
        return ret;
    }

    /**
     * 调用接口，更新设备状态
     */
    private static void updateDevStutas(DeviceInfo devInfo) {
        // Listeners must not register or unregister from inside a callback: changing the ArrayList
        // during this for-each loop throws ConcurrentModificationException.
        for (IOTCListener k : mIOTCListenerList) {
            if (k instanceof CamStatusInfo) {
                CamStatusInfo c = (CamStatusInfo) k;
                c.statusInfo(devInfo);
            }
        }
    }

    /**
     * 接收数据 广播
     *
     * @param camera            命令接收者
     * @param avChannel         通道ID
     * @param avIOCtrlMsgType   命令消息Type
     * @param cmd               命令ID
     * @param subCmd            命令 子ID
     * @param data              命令 内容
     */
    private static void recCamCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, int cmd, int subCmd, byte[] data) {
        // Only CamCtrlData implementers are called, in registration order.
        for (IOTCListener k : mIOTCListenerList) {
            if (k instanceof CamCtrlData) {
                CamCtrlData c = (CamCtrlData) k;
                c.receiveIOCtrlData(camera, avChannel, avIOCtrlMsgType, cmd, subCmd, data);
            }
        }
    }

    private static void recCamFile(Camera camera, int avChannel, Bitmap bmp, String date, int eventType, int totalNums, int imgIndex) {
        // Same type-filtered dispatch, for CamRecvFile listeners.
        for (IOTCListener k : mIOTCListenerList) {
            if (k instanceof CamRecvFile) {
                CamRecvFile c = (CamRecvFile) k;
                c.recvFile(camera, avChannel, bmp, date, eventType, totalNums, imgIndex);
            }
        }
    }

    private static void recCamFile2(Camera camera, int avChannel, Bitmap bmp, String dir, String path, byte eventType, byte totalNums, byte imgIndex) {
        // Same type-filtered dispatch, for CamRecvFile2 listeners.
        for (IOTCListener k : mIOTCListenerList) {
            if (k instanceof CamRecvFile2) {
                CamRecvFile2 c = (CamRecvFile2) k;
                c.recvFile(camera, avChannel, bmp, dir, path, eventType, totalNums, imgIndex);
            }
        }
    }

    /**
     * 判断是否 第一次进入对应的 activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        myCamera = Utils.findCam(getIntent());
        deviceInfo = Utils.findDev(getIntent());
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Whenever the intent has extras, uid is overwritten, and it becomes null if
            // "call_uid" is absent. Case 11 in the handler reads and clears it.
            uid = bundle.getString("call_uid");
        }
        super.onCreate(savedInstanceState);
        app = (DoorBellApp) getApplication();
        // onStart calls this again. The static register method ignores duplicates, so the repeat
        // adds nothing when subclasses use it.
        registerIOTCListener();

        // The handler is created only once per process, by whichever activity is created first,
        // and it gets the application context so it does not depend on that activity.
        if (app.handler == null) {
            app.handler = new MyHandler(BaseActivity.this);
            app.handler.setmCxt(getApplicationContext());
            if (app.isFirstLaunch) {
                // MyCamera.init runs only when the handler is first created while isFirstLaunch is
                // still set.
                MyCamera.init();
            }
        }
        // Cleared after every onCreate, so init cannot run again even if the handler is later
        // recreated.
        app.isFirstLaunch = false;
    }


    private Toolbar mToolbarTb;

    /*Activity 设置对应的布局文件*/

    @Override
    public void setContentView(int layoutId) {
        super.setContentView(layoutId);
        // Looks for a view with id toolbar after the layout is inflated. Layouts without one skip
        // showBackUp.
        mToolbarTb = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbarTb != null) {
            showBackUp(mToolbarTb, getSupportActionBar());
        }
    }

    /**
     * 标题改变 回调
     *
     * @param title 显示的标题
     */
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (mToolbarTb != null) {
            // Reapplies the subclass's toolbar setup whenever the title changes.
            showBackUp(mToolbarTb, getSupportActionBar());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerIOTCListener();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Detaching on stop means stopped activities no longer get handler callbacks. Subclasses
        // re-attach in onStart.
        unregisterIOTCListener();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Updates only the pending call uid. getIntent is not replaced, so myCamera and deviceInfo
        // keep the values from onCreate.
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            uid = bundle.getString("call_uid");
        }
    }

    /**
     * 标题栏设置
     *
     * @param mToolbarTb    工具栏
     * @param supportActionBar
     */
    public abstract void showBackUp(Toolbar mToolbarTb,
                                    ActionBar supportActionBar);

    /**
     * 绑定广播接受
     */
    public abstract void registerIOTCListener();

    /**
     * 解除 广播绑定
     */
    public abstract void unregisterIOTCListener();


    public void showProgressDialog(Context context, int resId) {
        // One dialog per activity is reused. It keeps the context given on the first call, even if
        // later calls pass another.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
        }
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getResources().getString(resId));
        progressDialog.show();
    }

    public void colseProgressDialog() {
        // Dismisses only while the dialog is showing, so it is harmless to call when no dialog was
        // ever opened.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void removeHandlerCallBack(Runnable runnable) {
        colseProgressDialog();
        // Cancels the runnable on the shared application handler, which only works if it was
        // posted there.
        app.handler.removeCallbacks(runnable);
    }
    /**
     * Closes the progress dialog when it runs. removeHandlerCallBack can cancel it if it was
     * posted to app.handler.
     */
    public final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            colseProgressDialog();
        }
    };
}
