/*
 * Connects every camera in a list and sends each one the same batch of stream, device-info and
 * parameter queries, one camera after another on the thread that runs it. Cameras and device
 * records are paired by index, so deviceInfos must hold at least as many entries as myCameras, in
 * the same order. No disconnect is done before connecting.
 */
package com.mitaza.doorbell.modle;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.extcmd.ZILINKEXTCMD;
import com.mitaza.doorbell.bean.DeviceInfo;
import com.mitaza.doorbell.bean.MyCamera;

import java.util.List;

/**
 * 主动和设备进行交互的类
 */
public class RefreshAllRunable implements Runnable{
    private volatile List<MyCamera> myCameras;
    private volatile List<DeviceInfo> deviceInfos;

    public RefreshAllRunable(List<MyCamera> myCameras, List<DeviceInfo> deviceInfos) {
        this.myCameras = myCameras;
        this.deviceInfos = deviceInfos;
    }

    @Override
    public void run() {
        // If either list is null nothing is sent, and an empty camera list also sends nothing.
        if(myCameras!=null&&deviceInfos!=null){
            for (int i = 0; i <myCameras.size() ; i++) {
                MyCamera myCamera = myCameras.get(i);
                DeviceInfo deviceInfo = deviceInfos.get(i);
                // All calls for one camera happen before any call for the next, each camera using
                // channel 0 for start and for its requests.
                myCamera.connect(deviceInfo.UID);
                myCamera.start(0, deviceInfo.View_Account, deviceInfo.View_Password);
                myCamera.sendIOCtrl(0, 808, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());//获取支持的视频流
                //获取设备信息
                myCamera.sendIOCtrl(0, 816, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
                myCamera.sendIOCtrl(0, 810, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
                //通过扩展命令查询设备参数
                myCamera.sendIOCtrl(0, ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_REQ, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.MITAZA_DBELL_GET_PARAMS, ZILINKEXTCMD.MITAZA_DBELL_PARAMS_USERCFG, null));
                myCamera.sendIOCtrl(0, ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_REQ, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.MITAZA_DBELL_GET_PARAMS, ZILINKEXTCMD.MITAZA_DBELL_PARAMS_SYSTEMCFG, null));
            }
        }
    }
}
