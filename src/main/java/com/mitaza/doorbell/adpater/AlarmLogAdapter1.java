/*
 * Shows alarm entries in the same row layout as AlarmLogAdapter, with two differences. It requests
 * images only for entries whose time fields are already set (year non-zero), and it applies no dir
 * bound. A tap shows the tapped image in a transparent dialog instead of opening another screen.
 * setList supplies the entries and the dir-to-paths map, onBindViewHolder fills each row and may
 * send one request per entry, and setStartReqImg turns requests on or off for later binds.
 */
package com.mitaza.doorbell.adpater;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tutk.extcmd.ZILINKEXTCMD;
import com.mitaza.doorbell.R;
import com.mitaza.doorbell.bean.AlarmInfo;
import com.mitaza.doorbell.bean.MyCamera;
import com.mitaza.doorbell.uitl.ImageLoaderUtil1;
import com.mitaza.doorbell.weight.NineGridTestLayout;

import java.util.List;
import java.util.Map;

public class AlarmLogAdapter1 extends RecyclerView.Adapter<AlarmLogAdapter1.ViewHolder> {

    private List<AlarmInfo> mList;
    private Context mContext;
    /**
     * Image paths keyed by AlarmInfo.dir; a dir with no key gives the row a null list.
     */
    private Map<String,List<String>> paths;

    protected LayoutInflater inflater;
    private DisplayImageOptions options;
    private ImageLoaderConfiguration config;
    /**
     * Checked at every bind; setting it to false stops new requests but leaves existing sent flags
     * unchanged.
     */
    private boolean isStartReqImg = true;

    private MyCamera myCamera;

    public AlarmLogAdapter1(Context ctx) {
        this.mContext = ctx;
        inflater = LayoutInflater.from(ctx);
        options = ImageLoaderUtil1.getPhotoImageOption();
        config = ImageLoaderUtil1.getImageLoaderConfiguration(mContext);
    }

    public AlarmLogAdapter1(Context ctx, MyCamera myCamera) {
        this.mContext = ctx;
        this.myCamera = myCamera;
        inflater = LayoutInflater.from(ctx);
        options = ImageLoaderUtil1.getPhotoImageOption();
        config = ImageLoaderUtil1.getImageLoaderConfiguration(mContext);
    }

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

        // All five conditions must hold. This adapter never parses dir, so an entry whose year is
        // still 0 never sends a request here. hasSendReqImgCmd limits each entry object to one
        // request.
        if(alarmInfo.sheet < 3 && !alarmInfo.hasSendReqImgCmd && isStartReqImg && alarmInfo.year!=0 && myCamera != null) {
            // Set before sending, so rebinding the row while scrolling cannot send again.
            alarmInfo.hasSendReqImgCmd = true;

            // The payload comes from the entry's stored time fields, with 1 as the third argument,
            // as in AlarmLogAdapter.
            byte[] sendData = ZILINKEXTCMD.MITAZA_DBELL_MSG_TFFILE.parseContent(0,0,1,alarmInfo.year,
                    alarmInfo.month, alarmInfo.day,alarmInfo.hour,alarmInfo.minute,alarmInfo.second);

            // Only an adapter built with a camera (the two-argument constructor) gets here.
            myCamera.sendIOCtrl(0, ZILINKEXTCMD.IOTYPE_USER_IPCAM_EXT_FILESTART,sendData);
        }
        if(paths != null) {
            holder.layout.setUrlList(paths.get(alarmInfo.dir));
            holder.layout.setOnClickImageInterface(new NineGridTestLayout.OnClickImageInterface() {
                @Override
                public void onClickImage(int i, String url, List<String> urlList) {
                    // Only the tapped url is used; the index and the full list are ignored.
                    showImg(url);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Zero rows until setList supplies a non-null list.
        return mList!=null?mList.size():0;
    }

    public void setStartReqImg(boolean ret){
        isStartReqImg = ret;
    }

    /**
     * eventType 0 and 1 each pick their own string; any other value shows the serial-port string.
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

    /**
     * Each call builds a new dialog whose content is an ImageView inflated from log_img with no
     * parent. It loads path into that view with this adapter's display options and shows the
     * dialog without keeping a reference to it.
     */
    private void showImg(String path){
        Dialog dialog = new Dialog(mContext,R.style.Transparent);
        ImageView view = (ImageView) LayoutInflater.from(mContext).inflate(R.layout.log_img, null);
        ImageLoaderUtil1.getImageLoader().displayImage(path,view,options);
        dialog.setContentView(view);
        dialog.show();
    }
}
