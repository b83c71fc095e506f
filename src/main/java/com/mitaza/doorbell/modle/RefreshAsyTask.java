/*
 * Connects one camera and sends it a fixed batch of stream, device-info and configuration queries
 * on an AsyncTask background thread. It connects with deviceInfo's UID, starts channel 0 with the
 * view account and password, then sends every request on channel 0, so start precedes the first
 * send. No disconnect is done first, and the task returns no result to the UI thread.
 */
package com.mitaza.doorbell.modle;

import android.os.AsyncTask;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.extcmd.ZILINKEXTCMD;
import com.mitaza.doorbell.bean.DeviceInfo;
import com.mitaza.doorbell.bean.MyCamera;

public class RefreshAsyTask extends AsyncTask<Void,Void,Void> {
    private volatile MyCamera myCamera;
    private volatile DeviceInfo deviceInfo;

    public RefreshAsyTask(MyCamera myCamera, DeviceInfo deviceInfo) {
        this.myCamera = myCamera;
        this.deviceInfo = deviceInfo;
    }

    @Override
    protected Void doInBackground(Void... params) {
        myCamera.connect(deviceInfo.UID);
        myCamera.start(0, deviceInfo.View_Account, deviceInfo.View_Password);
        myCamera.sendIOCtrl(0, 808, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());//获取支持的视频流
        //获取设备信息
        myCamera.sendIOCtrl(0, 816, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
        // Reuses the supported-stream request payload under command type 810.
        myCamera.sendIOCtrl(0, 810, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
        //通过扩展命令查询设备参数
        myCamera.sendIOCtrl(0, ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_REQ, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.MITAZA_DBELL_GET_PARAMS, ZILINKEXTCMD.MITAZA_DBELL_PARAMS_USERCFG, null));
        myCamera.sendIOCtrl(0, ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_REQ, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.MITAZA_DBELL_GET_PARAMS, ZILINKEXTCMD.MITAZA_DBELL_PARAMS_SYSTEMCFG, null));
        return null;
    }
}
