/*
 * Lists call records in a RecyclerView, each row showing whether the call was answered, its time
 * and an image grid. A record with fewer than three images sends one image request to the camera.
 * setList supplies the records and a dir-to-paths map. onBindViewHolder sets the title, sends the
 * request when the gates allow it, and makes a tap open LogImgViewActivity with that record's
 * paths. setStartReqImg and setDir decide which records may send a request at their next bind.
 */
package com.mitaza.doorbell.adpater;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tutk.extcmd.ZILINKEXTCMD;
import com.mitaza.doorbell.LogImgViewActivity;
import com.mitaza.doorbell.R;
import com.mitaza.doorbell.bean.MyCamera;
import com.mitaza.doorbell.bean.PhoneRecord;
import com.mitaza.doorbell.uitl.ImageLoaderUtil1;
import com.mitaza.doorbell.weight.NineGridTestLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CallLogAdapter extends RecyclerView.Adapter<CallLogAdapter.ViewHolder> {

    private List<PhoneRecord> mList;
    private Context mContext;
    /**
     * Image paths keyed by PhoneRecord.dir; the lists must be ArrayList, because the tap handler
     * casts them for the Bundle.
     */
    private Map<String,List<String>> pathMap;

    protected LayoutInflater inflater;
    private DisplayImageOptions options;
    private ImageLoaderConfiguration config;
    private boolean isStartReqImg = true;
    /**
     * Lower bound on PhoneRecord.dir for requests, compared as strings; null removes the bound.
     */
    private String dir = null;

    private MyCamera myCamera;

    public CallLogAdapter(Context ctx) {
        this.mContext = ctx;
        inflater = LayoutInflater.from(ctx);
        options = ImageLoaderUtil1.getPhotoImageOption();
        config = ImageLoaderUtil1.getImageLoaderConfiguration(mContext);
    }

    public CallLogAdapter(Context ctx, MyCamera myCamera) {
        this.mContext = ctx;
        this.myCamera = myCamera;
        inflater = LayoutInflater.from(ctx);
        options = ImageLoaderUtil1.getPhotoImageOption();
        config = ImageLoaderUtil1.getImageLoaderConfiguration(mContext);
    }


    public void setList(List<PhoneRecord> list,Map<String,List<String>> map){
        mList = list;
        this.pathMap = map;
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

        final PhoneRecord phoneRecord = mList.get(position);
        // Sets both the text and the colour of the title, so a recycled row never keeps the
        // previous record's colour.
        getPhoneEvnetType(phoneRecord.usename,phoneRecord.envntState,holder.title);
        holder.time.setText(phoneRecord.datetime);

        // Same gate as AlarmLogAdapter: fewer than three images, requests enabled, a camera
        // present, and a dir that sorts at or after the bound. A record that sorts before the
        // bound is skipped at every bind.
        if(phoneRecord.sheet < 3 && isStartReqImg && myCamera != null && (dir == null || dir.compareTo(phoneRecord.dir) <=0)) {
            if(!phoneRecord.hasSendReqImgCmd) {
                // Set before sending, so each record object asks at most once, however many times
                // its row is bound.
                phoneRecord.hasSendReqImgCmd = true;
                // dir is laid out as yyyyMMdd?HHmmss
                if(phoneRecord.year == 0){
                    phoneRecord.year = Short.parseShort(phoneRecord.dir.substring(0,4));
                    phoneRecord.month = Byte.parseByte(phoneRecord.dir.substring(4,6));
                    phoneRecord.day = Byte.parseByte(phoneRecord.dir.substring(6,8));
                    phoneRecord.hour = Byte.parseByte(phoneRecord.dir.substring(9,11));
                    phoneRecord.minute = Byte.parseByte(phoneRecord.dir.substring(11,13));
                    phoneRecord.second = Byte.parseByte(phoneRecord.dir.substring(13));
                }

                // Differs from the alarm adapters' payload only in the third argument, which is 2
                // instead of 1.
                byte[] sendData = ZILINKEXTCMD.MITAZA_DBELL_MSG_TFFILE.parseContent(0,0,2,phoneRecord.year,
                        phoneRecord.month, phoneRecord.day,phoneRecord.hour,phoneRecord.minute,phoneRecord.second);

                // Only an adapter built with a camera (the two-argument constructor) gets here.
                myCamera.sendIOCtrl(0, ZILINKEXTCMD.IOTYPE_USER_IPCAM_EXT_FILESTART,sendData);
            }
        }
        if(pathMap != null) {
            holder.layout.setUrlList(pathMap.get(phoneRecord.dir));
            holder.layout.setOnClickImageInterface(new NineGridTestLayout.OnClickImageInterface() {
                @Override
                public void onClickImage(int i, String url, List<String> urlList) {
                    if(pathMap != null) {
                        Intent intent = new Intent(mContext, LogImgViewActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("pos", i);
                        bundle.putInt("logType", 1);
                        // Passes the tapped index, logType 1 and the record's full path list,
                        // fetched through the current list at the bound position.
                        bundle.putStringArrayList("logImg", (ArrayList) pathMap.get(mList.get(position).dir));
                        intent.putExtras(bundle);
                        mContext.startActivity(intent);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return getListSize(mList);
    }

    private int getListSize(List<PhoneRecord> list){
        // Null and empty lists both give 0.
        return ((null == list) || (list.size() == 0))?0:(list.size());
    }

    private void getPhoneEvnetType(String name,int evntType,TextView title){
        // An envntState of 1 shows the user name and the answered text in blue; any other value
        // shows the missed-call text in red, without a name.
        if(evntType == 1){
            title.setTextColor(mContext.getResources().getColor(R.color.blue));
            title.setText(name+" "+mContext.getResources().getString(R.string.answer_call));
        }else{
            title.setTextColor(mContext.getResources().getColor(android.R.color.holo_red_light));
            title.setText(mContext.getResources().getString(R.string.missed_call));
        }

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

    public void setStartReqImg(boolean ret){
        isStartReqImg = ret;
    }

    /**
     * Shows path in a new transparent dialog built on an ImageView inflated from log_img, using
     * this adapter's display options.
     */
    private void showImg(String path){
        Dialog dialog = new Dialog(mContext,R.style.Transparent);
        ImageView view = (ImageView) LayoutInflater.from(mContext).inflate(R.layout.log_img, null);
        ImageLoaderUtil1.getImageLoader().displayImage(path,view,options);
        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Applies only to rows bound after this call; records already flagged are not asked for again.
     */
    public void setDir(String dir) {
        this.dir = dir;
    }
}
