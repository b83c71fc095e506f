/*
 * Shows alarm entries in a RecyclerView, each row holding a title, a time and an image grid. When
 * an entry has fewer than three images, the adapter asks a camera for them. setList supplies the
 * entries and a map from each entry's dir to its image paths. onBindViewHolder fills the row,
 * sends at most one image request per entry, and makes a tap open LogImgViewActivity.
 * setStartReqImg and setDir decide which entries may send a request, and they take effect at the
 * next bind.
 */
package com.mitaza.doorbell.adpater;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tutk.extcmd.ZILINKEXTCMD;
import com.mitaza.doorbell.LogImgViewActivity;
import com.mitaza.doorbell.R;
import com.mitaza.doorbell.bean.AlarmInfo;
import com.mitaza.doorbell.bean.MyCamera;
import com.mitaza.doorbell.uitl.ImageLoaderUtil1;
import com.mitaza.doorbell.weight.NineGridTestLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AlarmLogAdapter extends RecyclerView.Adapter<AlarmLogAdapter.ViewHolder> {

    private List<AlarmInfo> mList;
    private Context mContext;
    /**
     * Image paths keyed by AlarmInfo.dir; the lists must be ArrayList instances, because the tap
     * handler casts them to put them in a Bundle.
     */
    private Map<String,List<String>> paths;

    protected LayoutInflater inflater;
    private DisplayImageOptions options;
    private ImageLoaderConfiguration config;
    /**
     * When false, rows are still filled but no image request is sent.
     */
    private boolean isStartReqImg = true;
    /**
     * Lower bound on AlarmInfo.dir for requests, compared as strings; null means no bound.
     */
    private String dir = null;

    private MyCamera myCamera;

    public AlarmLogAdapter(Context ctx) {
        this.mContext = ctx;
        inflater = LayoutInflater.from(ctx);
        options = ImageLoaderUtil1.getPhotoImageOption();
        config = ImageLoaderUtil1.getImageLoaderConfiguration(mContext);
    }

    public AlarmLogAdapter(Context ctx, MyCamera myCamera) {
        this.mContext = ctx;
        this.myCamera = myCamera;
        inflater = LayoutInflater.from(ctx);
        options = ImageLoaderUtil1.getPhotoImageOption();
        config = ImageLoaderUtil1.getImageLoaderConfiguration(mContext);
    }

    /**
     * Keeps both arguments by reference and redraws every row.
     */
    public void setList(List<AlarmInfo> list,Map<String,List<String>> map){
        mList = list;
        paths = map;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = inflater.inflate(R.layout.log_item_nine_grid, parent,false);
        ViewHolder viewHolder = null;
        viewHolder = new ViewHolder(convertView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder,final int position) {
        holder.layout.setIsShowAll(true);

        final AlarmInfo alarmInfo = mList.get(position);

        holder.title.setTextColor(mContext.getResources().getColor(android.R.color.holo_red_light));
        holder.title.setText(getPhoneEvnetType(alarmInfo.eventType));
        holder.time.setText(alarmInfo.datetime);

        // An entry qualifies only when all of these hold: fewer than three images, requests
        // enabled, a camera given, and a dir that sorts at or after the bound. For fixed-width
        // digit prefixes, string order matches time order. AlarmInfo.dir must be non-null whenever
        // a bound is set, because compareTo is called with it.
        if(alarmInfo.sheet < 3 && isStartReqImg && myCamera != null && (dir == null || dir.compareTo(alarmInfo.dir) <=0)) {
            if(!alarmInfo.hasSendReqImgCmd) {
                // The flag is set before sending, so binding the row again never resends, and this
                // entry object is never asked for again.
                alarmInfo.hasSendReqImgCmd = true;
                // dir is laid out as yyyyMMdd?HHmmss
                if(alarmInfo.year == 0){
                    alarmInfo.year = Short.parseShort(alarmInfo.dir.substring(0,4));
                    alarmInfo.month = Byte.parseByte(alarmInfo.dir.substring(4,6));
                    alarmInfo.day = Byte.parseByte(alarmInfo.dir.substring(6,8));
                    alarmInfo.hour = Byte.parseByte(alarmInfo.dir.substring(9,11));
                    alarmInfo.minute = Byte.parseByte(alarmInfo.dir.substring(11,13));
                    alarmInfo.second = Byte.parseByte(alarmInfo.dir.substring(13));
                }

                // The third argument is 1 here, where CallLogAdapter passes 2.
                byte[] sendData = ZILINKEXTCMD.MITAZA_DBELL_MSG_TFFILE.parseContent(0,0,1,alarmInfo.year,
                        alarmInfo.month, alarmInfo.day,alarmInfo.hour,alarmInfo.minute,alarmInfo.second);

                // Only an adapter built with a camera (the two-argument constructor) gets here.
                myCamera.sendIOCtrl(0, ZILINKEXTCMD.IOTYPE_USER_IPCAM_EXT_FILESTART,sendData);
            }
        }
        if(paths != null) {
            holder.layout.setUrlList(paths.get(alarmInfo.dir));
            holder.layout.setOnClickImageInterface(new NineGridTestLayout.OnClickImageInterface() {
                @Override
                public void onClickImage(int i, String url, List<String> urlList) {
                    if(paths != null) {
                        Intent intent = new Intent(mContext,LogImgViewActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("pos",i);
                        bundle.putInt("logType", 2);
                        // Passes the tapped index, logType 2 and the entry's whole path list,
                        // fetched again through the current list at the bound position.
                        bundle.putStringArrayList("logImg",(ArrayList)paths.get(mList.get(position).dir));
                        intent.putExtras(bundle);
                        mContext.startActivity(intent);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Zero rows until setList has supplied a non-null list.
        return mList!=null?mList.size():0;
    }

    public void setStartReqImg(boolean ret){
        isStartReqImg = ret;
    }

    /**
     * eventType 0 and 1 each pick their own string; every other value, negatives included, shows
     * the serial-port string.
     */
    private String getPhoneEvnetType(int evntType){
        String typeStr = "";
        if(evntType == 0){
            typeStr = mContext.getResources().getString(R.string.alarm_io);
        }else if(evntType == 1){
            typeStr = mContext.getResources().getString(R.string.alarm_motion_detection);
        }else{
            typeStr = mContext.getResources().getString(R.string.alarm_serial_port);
        }

        return typeStr;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public NineGridTestLayout layout;
        public TextView time;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.tv_log_type);
            layout = (NineGridTestLayout) itemView.findViewById(R.id.layout_nine_grid);
            time = (TextView)itemView.findViewById(R.id.time);
        }
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

}
