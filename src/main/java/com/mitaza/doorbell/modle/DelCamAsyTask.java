package com.mitaza.doorbell.modle;

import android.content.Context;
import android.os.AsyncTask;

import com.mitaza.doorbell.bean.DeviceInfo;
import com.mitaza.doorbell.bean.MyCamera;
import com.mitaza.doorbell.db.DatabaseManager;

/**
 * Deletes a doorbell: closes its session and removes its row from the database. The caller has
 * already taken it out of BaseActivity's lists.
 */
public class DelCamAsyTask extends AsyncTask<Void, Void, Void> {
    private volatile MyCamera myCamera;
    private volatile DeviceInfo deviceInfo;
    private Context context;

    public DelCamAsyTask(MyCamera myCamera, DeviceInfo deviceInfo, Context context) {
        this.myCamera = myCamera;
        this.deviceInfo = deviceInfo;
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (myCamera != null) {
            myCamera.disconnect();
        }
        if (deviceInfo != null) {
            DatabaseManager manager = new DatabaseManager(context);
            manager.removeDeviceByDBID(deviceInfo.DBID);
        }
        context = null;
        return null;
    }
}
