/*
 * Settings menu for one doorbell: each public handler takes a View and opens one settings screen
 * through toActivity, which passes the current camera's UUID and UID in the Intent extras. The
 * menu sends no camera commands itself, so its IOTC listener hooks are empty.
 */
package com.mitaza.doorbell;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.mitaza.doorbell.uitl.Utils;

/**
 * 设置
 */
public class SetActivity extends BaseActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_bell);
    }

    /**
     * Title comes from R.string.set; both the up button and the navigation click close the screen.
     */
    @Override
    public void showBackUp(Toolbar toolbar, ActionBar actionBar) {
        toolbar.setTitle("");
        TextView title = (TextView) toolbar.findViewById(R.id.title);
        title.setText(R.string.set);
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
     * Nothing is registered, since this menu handles no camera replies.
     */
    @Override
    public void registerIOTCListener() {

    }

    @Override
    public void unregisterIOTCListener() {

    }

    /**
     * 基本系统设置
     * @param v
     */
    public void systemSet(View v) {
        toActivity(SystemSetActivity.class);
    }

    /**
     * 白名单设置
     * @param v
     */
    public void whiteListSet(View v) {
        toActivity(WhiteListSetActivity.class);
    }

    /**
     * 语音设置
     * @param v
     */
    public void voiceSet(View v) {
        toActivity(VoiceSetActivity.class);
    }

    /**
     * 报警设置
     * @param v
     */
    public void warmSet(View v) {
        toActivity(AlarmSetActivity.class);
    }

    /**
     * 门锁控制
     * @param v
     */
    public void lockCtrSet(View v) {
        toActivity(LockCtrSetActivity.class);
    }

    /**
     * 设备时钟
     * @param v
     */
    public void deviceClockSet(View v) {
        toActivity(DeviceClockSetActivity.class);
    }

    /**
     * WiFi 设置
     * @param v
     */
    public void wifiSet(View v) {
        toActivity(WifiSetActivity.class);
    }

    /**
     * 推送设置
     * @param v
     */
    public void pushSet(View v) {
        toActivity(PushSetActvity.class);
    }

    /**
     * 固件升级
     * @param v
     */
    public void firmwareUpgradleSet(View v) {
        toActivity(FirmwareUpgradleActivity.class);
    }

    /**
     * SD卡空间
     * @param v
     */
    public void sdInfo(View v) {
        toActivity(SDInfoActivity.class);
    }

    /**
     * Needs myCamera to be non-null, as it reads its UUID and UID without a check;
     * Utils.createBundle packs them and the opened activity receives them as its extras. The
     * handlers above differ only in the class they pass here.
     */
    private void toActivity(Class<?> classz) {
        Intent intent = new Intent(this, classz);
        intent.putExtras(Utils.createBundle(myCamera.getUUID(), myCamera.getUID()));
        startActivity(intent);
    }
}
