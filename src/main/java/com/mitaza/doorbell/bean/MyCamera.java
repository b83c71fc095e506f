package com.mitaza.doorbell.bean;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.mitaza.doorbell.uitl.Utils;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The app's camera: one doorbell with its view account (the nickname is kept by DeviceInfo). Every report of the library
 * becomes a Message for BaseActivity.MyHandler: what = status code or IO-control type, data bundle
 * "requestDevice" = this camera's UUID, "sessionChannel" = channel, "data" = the bytes.
 */
public class MyCamera extends Camera implements IRegisterIOTCListener {
    private final String mUUID = UUID.randomUUID().toString();
    private volatile String mUID;
    private volatile String mAcc;
    private volatile String mPwd;
    private volatile Handler mHandler;
    private final List<AVIOCTRLDEFs.SStreamDef> mStreamDefs = new ArrayList<>();
    private byte mSupportStream = 1;
    /** Set once channel 0 reports connected, cleared when a new session starts. */
    private volatile boolean isChannelReady = false;

    public MyCamera(String name, String uid, String acc, String pwd) {
        mUID = uid;
        mAcc = acc;
        mPwd = pwd;
        registerIOTCListener(this);
    }

    public static void init() {
        Camera.init();
    }

    public String getUUID() {
        return mUUID;
    }

    public String getUID() {
        return mUID;
    }

    public String getAcc() {
        return mAcc;
    }

    public String getPassword() {
        return mPwd;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /** An edited UID is kept, so getUID names the doorbell this camera talks to. */
    @Override
    public void connect(String uid) {
        mUID = uid;
        super.connect(uid);
    }

    /** The last account and password are kept; the stream start of 809 logs on with them. */
    @Override
    public void start(int avChannel, String viewAccount, String viewPasswd) {
        mAcc = viewAccount;
        mPwd = viewPasswd;
        super.start(avChannel, viewAccount, viewPasswd);
    }

    public void clearStreamDefs() {
        synchronized (mStreamDefs) {
            mStreamDefs.clear();
        }
    }

    public void addStreamDef(AVIOCTRLDEFs.SStreamDef streamDef) {
        synchronized (mStreamDefs) {
            mStreamDefs.add(streamDef);
        }
    }

    /** 0 turns the extra streams of 809 off (the call screen uses the main stream only). */
    public void setSupportStream(byte supportStream) {
        mSupportStream = supportStream;
    }

    public boolean getMultiStreamSupported(int avChannel) {
        return mSupportStream != 0;
    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {
        if (resultCode != CONNECTION_STATE_CONNECTED) {
            isChannelReady = false;
        }
        sendMessage(resultCode, 0, null);
    }

    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
        sendMessage(resultCode, avChannel, null);
        // the first connected report of channel 0 lets the app hand its push tokens to the doorbell
        if (avChannel == 0 && resultCode == CONNECTION_STATE_CONNECTED && !isChannelReady) {
            isChannelReady = true;
            sendMessage(11, avChannel, null);
        }
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
        sendMessage(avIOCtrlMsgType, avChannel, data);
    }

    @Override
    public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
    }

    /**
     * A log picture: saved as <external storage>/DoorBellAlarmLog (event type 1) or DoorBellCallLog
     * (2)/<UID>/<dir>/<dir>_<index>.jpg, where QueryCallLogAsytask and the log screens look for it.
     */
    @Override
    public void receiveFileData(Camera camera, int avChannel, byte[] fileInfo, byte[] fileData) {
        if (fileInfo == null || fileInfo.length < 13 || fileData == null) {
            return;
        }
        short year = Packet.byteArrayToShort_Little(fileInfo, 0);
        byte eventType = fileInfo[10];
        byte imgIndex = fileInfo[11];
        byte totalNums = fileInfo[12];
        String dir = Utils.getDirNameWithTime(year, fileInfo[2], fileInfo[3], fileInfo[4], fileInfo[5], fileInfo[6]);
        String folder = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                + (eventType == 1 ? "DoorBellAlarmLog" : "DoorBellCallLog") + File.separator + mUID
                + File.separator + dir;
        new File(folder).mkdirs();
        String path = folder + File.separator + Utils.getFileNameWithTime(dir, imgIndex);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path, false);
            fos.write(fileData);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Handler handler = mHandler;
        if (handler == null) {
            return;
        }
        Message msg = handler.obtainMessage();
        msg.what = 9;
        msg.obj = BitmapFactory.decodeByteArray(fileData, 0, fileData.length);
        Bundle bundle = createBundle(avChannel, null);
        bundle.putString("dir", dir);
        bundle.putString("path", path);
        bundle.putByte("eventType", eventType);
        bundle.putByte("totalNums", totalNums);
        bundle.putByte("imgIndex", imgIndex);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    private void sendMessage(int what, int avChannel, byte[] data) {
        Handler handler = mHandler;
        if (handler == null) {
            return;
        }
        Message msg = handler.obtainMessage();
        msg.what = what;
        msg.setData(createBundle(avChannel, data));
        handler.sendMessage(msg);
    }

    private Bundle createBundle(int avChannel, byte[] data) {
        Bundle bundle = new Bundle();
        bundle.putString("requestDevice", mUUID);
        bundle.putInt("sessionChannel", avChannel);
        bundle.putByteArray("data", data);
        return bundle;
    }
}
