/*
 * Runs the same connect, start and query sequence as RefreshAsyTask, but as a Runnable, so the
 * caller picks the thread or executor. The camera is connected with deviceInfo's UID without a
 * prior disconnect, and channel 0 is started with the view credentials. The stream, device-info
 * and two extension parameter requests then go out on that channel in a fixed order.
 */
package com.mitaza.doorbell.modle;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.extcmd.ZILINKEXTCMD;
import com.mitaza.doorbell.bean.DeviceInfo;
import com.mitaza.doorbell.bean.MyCamera;

/**
 * 主动和设备进行交互的类
 */
public class RefreshRunable implements Runnable{
    private volatile MyCamera myCamera;
    private volatile DeviceInfo deviceInfo;

    public RefreshRunable(MyCamera myCamera, DeviceInfo deviceInfo) {
        this.myCamera = myCamera;
        this.deviceInfo = deviceInfo;
    }

    @Override
    public void run() {
        myCamera.connect(deviceInfo.UID);
        myCamera.start(0, deviceInfo.View_Account, deviceInfo.View_Password);
        myCamera.sendIOCtrl(0, 808, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());//获取支持的视频流
        //获取设备信息
        myCamera.sendIOCtrl(0, 816, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
        myCamera.sendIOCtrl(0, 810, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
        //通过扩展命令查询设备参数
        myCamera.sendIOCtrl(0, ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_REQ, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.MITAZA_DBELL_GET_PARAMS, ZILINKEXTCMD.MITAZA_DBELL_PARAMS_USERCFG, null));
        // Same extension request as the line above, asking for the system configuration group
        // instead of the user configuration group.
        myCamera.sendIOCtrl(0, ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_REQ, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.MITAZA_DBELL_GET_PARAMS, ZILINKEXTCMD.MITAZA_DBELL_PARAMS_SYSTEMCFG, null));

    }
}
