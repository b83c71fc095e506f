/*
 * Shows the doorbell memory card's total, used and free size and can format the card, all through
 * extended IO control messages to myCamera. onCreate and formatSd each show a progress dialog,
 * post runnable on the application handler to run after 10000 ms, and send a request;
 * receiveIOCtrlData closes the dialog when the matching response arrives. A format response
 * triggers a new size request, so the figures refresh after formatting.
 */
package com.mitaza.doorbell;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;
import com.tutk.extcmd.ZILINKEXTCMD;
import com.mitaza.doorbell.uitl.Utils;

/**
 * 存储卡
 */
public class SDInfoActivity extends BaseActivity implements BaseActivity.CamCtrlData {

    private TextView tvSdTotal;
    private TextView tvSdUse;
    private TextView tvSdSpare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sd_info);
        tvSdTotal = (TextView) findViewById(R.id.tv_sd_total);
        tvSdUse = (TextView) findViewById(R.id.tv_sd_use);
        tvSdSpare = (TextView) findViewById(R.id.tv_sd_spare);
        // Without a camera no request is sent and the three fields keep whatever text the layout
        // gives them.
        if (myCamera != null) {
            showProgressDialog(this, R.string.tips_get_info);
            ((DoorBellApp) getApplication()).handler.postDelayed(runnable, 10000);
            myCamera.sendIOCtrl(0, ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_REQ, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.MITAZA_DBELL_GET_PARAMS, ZILINKEXTCMD.MITAZA_DBELL_PARAMS_GET_MMC_SZIE, null));
        }
    }

    @Override
    public void showBackUp(Toolbar toolbar, ActionBar actionBar) {
        toolbar.setTitle("");
        TextView title = (TextView) toolbar.findViewById(R.id.title);
        title.setText(R.string.tv_sd_info);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_ab_up_white);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pending runnable is removed before leaving so it does not fire for a screen
                // that has closed.
                removeHandlerCallBack(runnable);
                finish();
            }
        });
    }

    @Override
    public void registerIOTCListener() {
        // Hands this activity, as a CamCtrlData, to the one-argument overload inherited from
        // BaseActivity.
        registerIOTCListener(this);
    }

    @Override
    public void unregisterIOTCListener() {
        unregisterIOTCListener(this);
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, int sMsgType, int sOptType, byte[] data) {
        // Replies from any other camera are ignored.
        if (camera != myCamera)
            return;
        switch (avIOCtrlMsgType) {
            case ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_RESP:
                if (sMsgType == ZILINKEXTCMD.MITAZA_DBELL_GET_PARAMS && sOptType == ZILINKEXTCMD.MITAZA_DBELL_PARAMS_GET_MMC_SZIE) {
                    colseProgressDialog();
                    // The three sizes are little-endian ints at byte offsets 24, 28 and 32 of the
                    // payload, in the order total, used, free; each is turned into text by
                    // Utils.getSize.
                    int total = Packet.byteArrayToInt_Little(data, 24);
                    int use = Packet.byteArrayToInt_Little(data, 28);
                    int last = Packet.byteArrayToInt_Little(data, 32);
                    tvSdTotal.setText(Utils.getSize(total));
                    tvSdUse.setText(Utils.getSize(use));
                    tvSdSpare.setText(Utils.getSize(last));
                } else if (sMsgType == ZILINKEXTCMD.MITAZA_DBELL_GET_PARAMS && sOptType == ZILINKEXTCMD.MITAZA_DBELL_PARAMS_FORMAT_MMC) {
                    // The size request sent after formatting shows no dialog and posts no
                    // runnable.
                    colseProgressDialog();
                    // The card is formatted: its sizes are asked again.
                    myCamera.sendIOCtrl(0, ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_REQ, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.MITAZA_DBELL_GET_PARAMS, ZILINKEXTCMD.MITAZA_DBELL_PARAMS_GET_MMC_SZIE, null));
                }
                break;
        }
    }

    /**
     * 格式化SD卡
     * @param v
     */
    public void formatSd(View v) {
        // Uses the same dialog text and 10000 ms delay as the size request; the reply comes back
        // as GET_EXT_RESP with sOptType FORMAT_MMC. The View parameter is not read.
        if (myCamera != null) {
            showProgressDialog(this, R.string.tips_get_info);
            ((DoorBellApp) getApplication()).handler.postDelayed(runnable, 10000);
            myCamera.sendIOCtrl(0, ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_REQ, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.MITAZA_DBELL_GET_PARAMS, ZILINKEXTCMD.MITAZA_DBELL_PARAMS_FORMAT_MMC, null));
        }
    }
}
