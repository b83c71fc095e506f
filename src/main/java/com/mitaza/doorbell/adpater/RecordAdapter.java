/*
 * Lists devices so the user can pick one and open its records. A row tap opens CallLogActivity
 * when the static MainActivity.mRecordChoice is 0 and AlarmLogActivity when it is 1, passing the
 * device's uid and uuid. Any other choice value makes the tap do nothing. Row text and snapshot
 * come from mDevList, while the tapped device is looked up in BaseActivity.deviceInfoList by the
 * same position.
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

import com.mitaza.doorbell.AlarmLogActivity;
import com.mitaza.doorbell.BaseActivity;
import com.mitaza.doorbell.CallLogActivity;
import com.mitaza.doorbell.MainActivity;
import com.mitaza.doorbell.R;
import com.mitaza.doorbell.bean.DeviceInfo;

import java.util.List;

public class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.ViewHolder> {

    private Context mCtx;
    private List<DeviceInfo> mDevList;

    public RecordAdapter(Context ctx, List<DeviceInfo> list) {
        mCtx = ctx;
        mDevList = list;
    }

    @Override
    public RecordAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mCtx).inflate(R.layout.record_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecordAdapter.ViewHolder holder, final int position) {
        // No placeholder is set, so a recycled row keeps the bitmap it last showed when this
        // device has no snapshot.
        if (null != mDevList.get(position).Snapshot) {
            holder.lastFrame.setImageBitmap(mDevList.get(position).Snapshot);
        }
        holder.devName.setText(mDevList.get(position).NickName);
        // TextView.setText(int) treats Status as a string resource id.
        holder.devStutas.setText(mDevList.get(position).Status);
        holder.uid.setText(mDevList.get(position).UID);

        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Looked up by position in BaseActivity.deviceInfoList rather than mDevList, so
                // both lists must hold the same devices in the same order.
                DeviceInfo mDev = BaseActivity.deviceInfoList.get(position);
                Bundle bundle = new Bundle();
                bundle.putString("uuid", mDev.UUID);
                bundle.putString("uid", mDev.UID);
                Intent intent = new Intent();
                // The choice is read at tap time, so switching between call and alarm records
                // needs no rebind.
                if(MainActivity.mRecordChoice == 0){
                    intent.setClass(mCtx, CallLogActivity.class);
                    intent.putExtras(bundle);
                    mCtx.startActivity(intent);
                } else if (MainActivity.mRecordChoice == 1) {
                    intent.setClass(mCtx, AlarmLogActivity.class);
                    intent.putExtras(bundle);
                    mCtx.startActivity(intent);
                }

            }
        });

    }

    @Override
    public int getItemCount() {
        return mDevList != null ? mDevList.size() : 0;
    }

    /**
     * Replaces the list and redraws every row.
     */
    public void setData(List<DeviceInfo> list) {
        mDevList = list;
        notifyDataSetChanged();
    }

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

}
