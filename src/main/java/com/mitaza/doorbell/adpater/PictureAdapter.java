/*
 * Lists devices with the number of saved snapshots each one has, for browsing local pictures.
 * setImgData supplies a map from device UID to its Snapshot list. Each row then shows the count
 * and, as its thumbnail, the first snapshot's file loaded through Universal Image Loader. Before
 * setImgData is called, rows show only the nickname and UID. Tapping a row with snapshots opens
 * GridViewGalleryActivity with the whole list; otherwise a toast says none were found.
 */
package com.mitaza.doorbell.adpater;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.mitaza.doorbell.BaseActivity;
import com.mitaza.doorbell.GridViewGalleryActivity;
import com.mitaza.doorbell.R;
import com.mitaza.doorbell.bean.DeviceInfo;
import com.mitaza.doorbell.bean.Snapshot;
import com.mitaza.doorbell.uitl.ImageLoaderUtil1;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PictureAdapter extends RecyclerView.Adapter<PictureAdapter.ViewHolder> {

    private List<DeviceInfo> mDevList;
    private Context mCtx;
    /**
     * Snapshot lists keyed by device UID; null until setImgData is called.
     */
    private Map<String, List<Snapshot>> mImageBucketMap = null;

    private ImageLoader imageLoader=null;
    private DisplayImageOptions options;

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


    public PictureAdapter(Context ctx, List<DeviceInfo> list) {
        mCtx = ctx;
        mDevList = list;

        imageLoader = ImageLoaderUtil1.getImageLoader();
        // Initializes the shared loader with the app configuration each time an adapter is built,
        // before any displayImage call.
        imageLoader.init(ImageLoaderUtil1.getImageLoaderConfiguration(ctx));
        // Images are displayed without scaling.
        options = ImageLoaderUtil1.getPhotoImageOption(ImageScaleType.NONE);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(mCtx).inflate(R.layout.record_item, viewGroup, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        holder.devName.setText(mDevList.get(position).NickName);

        // With no map yet, the status text and thumbnail are left as they were.
        if (null != mImageBucketMap) {
            List<Snapshot> devImageList = mImageBucketMap.get(mDevList.get(position).UID);
            // For example, a UID with 3 snapshots shows "3(" followed by the unit string and ")",
            // and a UID missing from the map shows 0.
            holder.devStutas.setText("" + (null != devImageList ? devImageList.size() : 0) + "(" + mCtx.getResources().getString(R.string.image_unit) +")");

            if (null != devImageList && devImageList.size() > 0) {
                imageLoader.displayImage("file://" + devImageList.get(0).getImagePath(), holder.lastFrame, options);
            } else {
                // Cancels any earlier load still pending for this recycled view, so it cannot
                // overwrite the placeholder.
                imageLoader.cancelDisplayTask(holder.lastFrame);
                holder.lastFrame.setImageResource(R.mipmap.album_default_loading_pic);
            }
        }

        holder.uid.setText((mDevList.get(position).UID));
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The device comes from BaseActivity.deviceInfoList but the map key from mDevList
                // at the same position, so the two lists must match by index.
                DeviceInfo mDev = BaseActivity.deviceInfoList.get(position);
                String mDevUID = mDev.UID;
                ArrayList<Snapshot> devImageList = null;
                if (null != mImageBucketMap) {
                    // The cast is needed for putParcelableArrayListExtra; map values that are not
                    // ArrayList instances would throw ClassCastException here.
                    devImageList = (ArrayList<Snapshot>) mImageBucketMap.get(mDevList.get(position).UID);
                }
                if (null != devImageList && devImageList.size() > 0) {
                    Intent intent = new Intent(mCtx, GridViewGalleryActivity.class);
                    intent.putExtra("uid", mDevUID);
                    intent.putExtra("uuid", mDev.getUUID());
                    intent.putParcelableArrayListExtra("imagelist", devImageList);
                    mCtx.startActivity(intent);
                } else {
                    Toast.makeText(mCtx, mCtx.getResources().getString(R.string.tips_no_snapshot_found), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return mDevList != null ? mDevList.size() : 0;
    }

    /**
     * Replaces the device list and redraws all rows; the snapshot map is kept.
     */
    public void setData(List<DeviceInfo> list) {
        mDevList = list;
        notifyDataSetChanged();
    }

    /**
     * Replaces the map and redraws, so counts and thumbnails update for every row.
     */
    public void setImgData(Map<String, List<Snapshot>> mImageBucketMap){
        this.mImageBucketMap = mImageBucketMap;
        notifyDataSetChanged();
    }

}
