/*
 * Lists the user's doorbells, one row per device, showing its snapshot, nickname, status text and
 * UID, a settings button and a whitelist button. Row content comes from the static
 * MainActivity.deviceInfoList by position, while the row count comes from mDevList. The static
 * MainActivity.isEditStatus sets what the buttons do. In edit mode a row tap opens AddBellActivity
 * with the device's credentials, and the settings button becomes a delete button that, after
 * confirmation, removes the device and its camera from the BaseActivity lists and runs
 * DelCamAsyTask. Otherwise a row tap opens LiveActivity for an online device or refreshes an
 * offline one, and settings open only for an administrator.
 */
package com.mitaza.doorbell.adpater;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mitaza.doorbell.AddBellActivity;
import com.mitaza.doorbell.BaseActivity;
import com.mitaza.doorbell.LiveActivity;
import com.mitaza.doorbell.MainActivity;
import com.mitaza.doorbell.R;
import com.mitaza.doorbell.SetActivity;
import com.mitaza.doorbell.WhiteListSetActivity;
import com.mitaza.doorbell.bean.DeviceInfo;
import com.mitaza.doorbell.bean.MyCamera;
import com.mitaza.doorbell.bean.WhiteListInfo;
import com.mitaza.doorbell.modle.DelCamAsyTask;
import com.mitaza.doorbell.modle.RefreshAsyTask;

import java.util.List;

public class DoorBellListAdapter extends RecyclerView.Adapter<DoorBellListAdapter.ViewHolder> {

    /**
     * Used only for the row count; rows are bound from MainActivity.deviceInfoList.
     */
    private List<DeviceInfo> mDevList;
    private Context mCtx;

    public class ViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout layout;
        private ImageView lastFrame;
        private TextView devName;
        private TextView devStutas;
        private TextView uid;
        private FrameLayout setting;
        private ImageView setImg;
        private FrameLayout safeSetting;
        private ImageView safeSetImg;

        public ViewHolder(View v) {
            super(v);
            layout = (LinearLayout) v.findViewById(R.id.layout);
            lastFrame = (ImageView) v.findViewById(R.id.img);
            devName = (TextView) v.findViewById(R.id.devname);
            devStutas = (TextView) v.findViewById(R.id.devstatus);
            uid = (TextView) v.findViewById(R.id.uid);
            setting = (FrameLayout) v.findViewById(R.id.dell_set);
            setImg = (ImageView) v.findViewById(R.id.set_img);
            safeSetting = (FrameLayout) v.findViewById(R.id.safe_set);
            safeSetImg = (ImageView) v.findViewById(R.id.safe_img);
        }
    }


    public DoorBellListAdapter(Context ctx, List<DeviceInfo> list) {
        mCtx = ctx;
        mDevList = list;
    }

    @Override
    public DoorBellListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mCtx).inflate(R.layout.device_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder,final int  position) {

        // Position indexes MainActivity.deviceInfoList, but getItemCount uses mDevList, so both
        // must hold the same devices in the same order; a longer mDevList would make this get
        // throw.
        final DeviceInfo mDev = MainActivity.deviceInfoList.get(position);
        // The placeholder is set explicitly so a recycled row does not keep another device's
        // snapshot.
        if (null != mDev.Snapshot) {
            holder.lastFrame.setImageBitmap(mDev.Snapshot);
        } else {
            holder.lastFrame.setImageResource(R.mipmap.album_default_loading_pic);
        }

        holder.devName.setText(mDev.NickName);
        // Status holds a string resource id; at -1 setText is skipped and the view keeps whatever
        // text it last had.
        if (mDev.Status != -1) {
            holder.devStutas.setText(mCtx.getResources().getString(mDev.Status));
        }
        holder.uid.setText(mDev.UID);
        // In edit mode the settings button shows a delete icon, which matches the delete dialog
        // its click handler opens below.
        if(MainActivity.isEditStatus){
            holder.setImg.setImageResource(R.mipmap.delete);
        }else {
            holder.setImg.setImageResource(R.drawable.dell_set_bt);
        }

        // The whitelist button is shown only for devices whose isSafe flag is false.
        if(!mDev.isSafe){
            holder.safeSetting.setVisibility(View.VISIBLE);
        }else {
            holder.safeSetting.setVisibility(View.GONE);
        }

        // Only online devices open WhiteListSetActivity; taps on an offline device do nothing.
        holder.safeSetting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if(mDev.Online){
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent();
                    bundle.putString("uid", mDev.UID);
                    bundle.putString("uuid", mDev.UUID);
                    intent.putExtras(bundle);
                    intent.setClass(mCtx, WhiteListSetActivity.class);
                    mCtx.startActivity(intent);
                }
            }
        });

        holder.layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                Intent intent = new Intent();
                bundle.putString("uid", mDev.UID);
                bundle.putString("uuid", mDev.UUID);
                // Edit mode also passes the nickname and view account and password, so
                // AddBellActivity receives the device's current values.
                if (MainActivity.isEditStatus) {

                    bundle.putString("nick_name", mDev.NickName);
                    bundle.putString("view_acc", mDev.View_Account);
                    bundle.putString("view_pwd", mDev.View_Password);
                    intent = new Intent(mCtx, AddBellActivity.class);
                    intent.putExtras(bundle);
                    mCtx.startActivity(intent);
                } else {
                    // The camera is taken from MainActivity.cameraList at the same position, so
                    // cameraList must line up with deviceInfoList by index.
                    if (!mDev.isOnline()) {
                        MyCamera camera = MainActivity.cameraList.get(position);
                        RefreshAsyTask refreshAsyTask = new RefreshAsyTask(camera, mDev);
                        refreshAsyTask.execute();
                    } else {
                        intent.setClass(mCtx, LiveActivity.class);
                        intent.putExtras(bundle);
                        mCtx.startActivity(intent);
                    }
                }
            }
        });

        holder.setting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The settings screen opens only outside edit mode and only for an online device;
                // an offline device in normal mode gets no response.
                if (!MainActivity.isEditStatus && mDev.Online) {

                    // Administrator check: the first whitelist entry must exist and its name must
                    // equal View_Account. userInfos must have at least one element here, or
                    // indexing it throws.
                    WhiteListInfo whiteListInfo = mDev.userInfos[0];
                    Log.i("aa", mDev.View_Account+"  " +whiteListInfo);
                    if(whiteListInfo == null
                            || !mDev.View_Account.equals(whiteListInfo.name)){
                        //需要管理员权限
                        Toast.makeText(mCtx, mCtx.getResources().getString(
                                R.string.tips_need_administrator_rights), Toast.LENGTH_LONG).show();
                        return;
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("uid", mDev.UID);
                    bundle.putString("uuid", mDev.UUID);
                    Intent intent = new Intent(mCtx,SetActivity.class);
                    intent.putExtras(bundle);
                    mCtx.startActivity(intent);

                } else if(MainActivity.isEditStatus) {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Device and camera are removed at the same index so the two
                                    // lists stay aligned. The position is the one captured when
                                    // this row was bound. The list is redrawn before the delete
                                    // task runs, and the task gets the application context.
                                    DeviceInfo mDev = BaseActivity.deviceInfoList.remove(position);
                                    MyCamera camera = BaseActivity.cameraList.remove(position);
                                    notifyDataSetChanged();
                                    DelCamAsyTask delCamAsyTask = new DelCamAsyTask(camera,mDev,mCtx.getApplicationContext());
                                    delCamAsyTask.execute();
                                    break;

                                default:
                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
                    // One listener serves both buttons; only the positive button acts, and the
                    // negative one just closes the dialog.
                    builder.setMessage(mCtx.getResources().getString(R.string.dlgAreYouSureToDeleteThisCamera))
                            .setPositiveButton(mCtx.getResources().getString(R.string.dlgDeleteCameraYes), dialogClickListener)
                            .setNegativeButton(mCtx.getResources().getString(R.string.dlgDeleteCameraNo), dialogClickListener).show();
                }

            }
        });

    }

    @Override
    public int getItemCount() {
        return mDevList !=null ? mDevList.size():0;
    }

    /**
     * In edit mode the list is swapped without a redraw, so rows update only at a later notify.
     */
    public void setData(List<DeviceInfo> list) {
        mDevList = list;
        if(!MainActivity.isEditStatus){
            notifyDataSetChanged();
        }
    }

}
