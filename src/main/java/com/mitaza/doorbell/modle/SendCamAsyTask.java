/*
 * Sends one or more raw command payloads to a camera on channel 0 from a background thread. Each
 * payload passed to execute is paired with a command type given to the constructor.
 */
package com.mitaza.doorbell.modle;

import android.os.AsyncTask;

import com.tutk.IOTC.Camera;

/**
 * 此类用于发送指令与设备进行交互
 */
public class SendCamAsyTask extends AsyncTask<byte [], Void, Void> {
    private volatile Camera mCamera;
    private volatile int []cmdTypes;

    public SendCamAsyTask(Camera mCamera , int...cmdTypes) {
        this.mCamera = mCamera;
        this.cmdTypes = cmdTypes;
    }


    @Override
    protected Void doInBackground(byte[]... params) {

        // A null payload array sends nothing.
        if (params == null) {
            new Throwable("CmdAsyncTask  的executeOnExecutor和execute这两个方法的参数有问题");
        } else if (cmdTypes.length == 1) {
            if(params!=null&&(params == null || params.length == 0)){
                mCamera.sendIOCtrl(0, cmdTypes[0], null);
            }else{
                mCamera.sendIOCtrl(0, cmdTypes[0], params[0]);
            }
        } else {
            // Payload i goes with command type i, so there must be no more payloads than command
            // types. With types {a, b} and two payloads, a gets the first payload and b the
            // second.
            for (int i = 0; i < params.length; i++) {
                mCamera.sendIOCtrl(0, cmdTypes[i], params[i]);
            }
        }
        return null;
    }
}
