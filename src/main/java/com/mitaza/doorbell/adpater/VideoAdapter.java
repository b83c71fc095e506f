/*
 * Lists devices so the user can open one device's locally saved videos. Each row shows the
 * device's snapshot, nickname, status text and UID from mDevList. A tap opens LocalVideoActivity
 * with the device's uid and uuid, looked up by position in BaseActivity.deviceInfoList.
 */
package com.mitaza.doorbell.adpater;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitaza.doorbell.BaseActivity;
import com.mitaza.doorbell.LocalVideoActivity;
import com.mitaza.doorbell.R;
import com.mitaza.doorbell.bean.DeviceInfo;

import java.util.List;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.ViewHolder> {

    private List<DeviceInfo> mDevList;
    private Context mCtx;

    public class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView lastFrame;
        private TextView devName;
        private TextView devStutas;
        private TextView uid;

        public ViewHolder(View v) {
            super(v);
            lastFrame = (ImageView) v.findViewById(R.id.img);
            devName = (TextView) v.findViewById(R.id.devname);
            devStutas = (TextView) v.findViewById(R.id.devstatus);
            uid = (TextView) v.findViewById(R.id.uid);
        }
    }


    public VideoAdapter(Context ctx, List<DeviceInfo> list) {
        mCtx = ctx;
        mDevList = list;
    }

    @Override
    public VideoAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mCtx).inflate(R.layout.record_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(VideoAdapter.ViewHolder holder,final int  position) {
        // No placeholder is set, so a recycled row keeps its previous bitmap when this device has
        // no snapshot.
        if (null != mDevList.get(position).Snapshot) {
            holder.lastFrame.setImageBitmap(mDevList.get(position).Snapshot);
        }
        holder.devName.setText(mDevList.get(position).NickName);
        // Status is passed to setText(int) and resolved as a string resource id.
        holder.devStutas.setText(mDevList.get(position).Status);
        holder.uid.setText(mDevList.get(position).UID);
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {


                // The device is read from BaseActivity.deviceInfoList at the bound position, so
                // that list must match mDevList in order.
                DeviceInfo mDev = BaseActivity.deviceInfoList.get(position);

                Bundle bundle = new Bundle();
                bundle.putString("uuid", mDev.UUID);
                bundle.putString("uid", mDev.UID);
                Intent intent = new Intent();
                intent.putExtras(bundle);
                intent.setClass(mCtx, LocalVideoActivity.class);
                intent.putExtras(bundle);
                mCtx.startActivity(intent);
            }
        });

    }

    @Override
    public int getItemCount() {
        return mDevList !=null ? mDevList.size():0;
    }

    /**
     * Replaces the list and redraws every row.
     */
    public void setData(List<DeviceInfo> list) {
        mDevList = list;
        notifyDataSetChanged();
    }

}
