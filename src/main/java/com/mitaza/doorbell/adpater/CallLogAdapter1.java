/*
 * Shows a device's call records in a RecyclerView, one row per PhoneRecord with a red title, the
 * record's time and a nine-grid of images. setList supplies both the records and a map from each
 * record's dir to its image URL list, and until it is called the list is empty. While a row is
 * bound, the adapter may send the camera a file-start IO control built from the record's date and
 * time, so images can be fetched for it. Tapping an image opens it full size in a transparent
 * dialog. The one-argument constructor leaves the camera null, so no requests are ever sent.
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
import com.mitaza.doorbell.bean.MyCamera;
import com.mitaza.doorbell.bean.PhoneRecord;
import com.mitaza.doorbell.uitl.ImageLoaderUtil1;
import com.mitaza.doorbell.weight.NineGridTestLayout;

import java.util.List;
import java.util.Map;

public class CallLogAdapter1 extends RecyclerView.Adapter<CallLogAdapter1.ViewHolder> {

    /**
     * Null until setList is called; getItemCount then reports 0.
     */
    private List<PhoneRecord> mList;
    private Context mContext;
    protected LayoutInflater inflater;
    /**
     * Image URL lists keyed by PhoneRecord.dir; when null, onBindViewHolder gives the grid no
     * images and no click handler.
     */
    private Map<String, List<String>> pathMap;
    private DisplayImageOptions options;
    private ImageLoaderConfiguration config;
    /**
     * Null with the one-argument constructor, which keeps onBindViewHolder from sending any file
     * request.
     */
    private MyCamera myCamera;

    /**
     * Starts true and is changed only through setStartReqImg; it gates new file requests.
     */
    private boolean isStartReqImg = true;

    public CallLogAdapter1(Context context) {
        this.mContext = context;
        this.inflater = LayoutInflater.from(context);
        options = ImageLoaderUtil1.getPhotoImageOption();
        config = ImageLoaderUtil1.getImageLoaderConfiguration(mContext);
    }

    public CallLogAdapter1(Context context, MyCamera myCamera){
        this.mContext = context;
        this.myCamera = myCamera;
        this.inflater = LayoutInflater.from(context);
        options = ImageLoaderUtil1.getPhotoImageOption();
        config = ImageLoaderUtil1.getImageLoaderConfiguration(mContext);
    }


    /**
     * Keeps the references passed in and redraws every row, so later changes to either collection
     * show on the next bind.
     */
    public void setList(List<PhoneRecord> list, Map<String, List<String>> pathMap){
        this.mList = list;
        this.pathMap = pathMap;
        notifyDataSetChanged();
    }

    @Override
    public CallLogAdapter1.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = inflater.inflate(R.layout.log_item_nine_grid, parent, false);
        ViewHolder viewHolder = new ViewHolder(convertView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(CallLogAdapter1.ViewHolder holder, int position) {
        holder.layout.setIsShowAll(true);
        final PhoneRecord phoneRecord = mList.get(position);

        holder.title.setTextColor(mContext.getResources().getColor(android.R.color.holo_red_light));
        // An event state of 1 gives the username followed by the answered text, and any other
        // value gives the missed-call text alone.
        holder.title.setText(getPhoneEvnetType(phoneRecord.usename, phoneRecord.envntState));
        holder.time.setText(phoneRecord.datetime);

        // Each record is asked for at most once, because the flag is set before sending, so
        // rebinding the same row while scrolling does not resend. The request is skipped when
        // sheet is 3 or more, when requests are switched off, when year is 0, or without a camera.
        if(phoneRecord.sheet < 3 && !phoneRecord.hasSendReqImgCmd && isStartReqImg
                && phoneRecord.year != 0 && myCamera != null){
            phoneRecord.hasSendReqImgCmd = true;
            // Packs three fixed leading values and then the record's year, month, day, hour,
            // minute and second into the payload for this record.
            byte[] sendData = ZILINKEXTCMD.MITAZA_DBELL_MSG_TFFILE.parseContent(
                    0,
                    0,
                    2,
                    phoneRecord.year,
                    phoneRecord.month,
                    phoneRecord.day,
                    phoneRecord.hour,
                    phoneRecord.minute,
                    phoneRecord.second);
            // Sent on channel 0 as a file-start command; the results are not handled here and are
            // expected to reach the adapter later through setList.
            myCamera.sendIOCtrl(0, ZILINKEXTCMD.IOTYPE_USER_IPCAM_EXT_FILESTART, sendData);
        }

        // When pathMap is null, setUrlList is not called, so a recycled row's grid is not given a
        // new list; pathMap.get also returns null for a dir with no entry.
        if(pathMap != null){
            holder.layout.setUrlList(pathMap.get(phoneRecord.dir));
            // The listener is replaced on every bind and shows only the tapped URL; the index and
            // full list go unused.
            holder.layout.setOnClickImageInterface(new NineGridTestLayout.OnClickImageInterface() {
                @Override
                public void onClickImage(int i, String url, List<String> urlList) {
                    showImg(url);
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        return getListSize(mList);
    }

    /**
     * Null and empty lists both count as 0 rows.
     */
    private int getListSize(List<PhoneRecord> list) {
        return list == null || list.size() == 0 ? 0 : list.size();
    }

    private String getPhoneEvnetType(String username, int eType) {
        String s;
        switch (eType) {
            case 1:
                s = username + " " +  mContext.getResources().getString(R.string.answer_call);
                break;
            default:
                s = mContext.getResources().getString(R.string.missed_call);
                break;
        }
        return s;
    }

    /**
     * Affects only rows bound afterwards; records already marked hasSendReqImgCmd stay marked, so
     * turning requests back on does not resend for them.
     */
    public void setStartReqImg(boolean startReqImg) {
        isStartReqImg = startReqImg;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public TextView time;
        public NineGridTestLayout layout;

        public ViewHolder(View cellView) {
            super(cellView);
            title = (TextView) cellView.findViewById(R.id.tv_log_type);
            layout = (NineGridTestLayout) cellView.findViewById(R.id.layout_nine_grid);
            time = (TextView) cellView.findViewById(R.id.time);
        }

    }

    /**
     * Each tap builds a new dialog with the Transparent style and loads the URL into the inflated
     * ImageView through the shared loader and this adapter's options.
     */
    private void showImg(String url){
        Dialog dialog = new Dialog(mContext,R.style.Transparent);
        ImageView imageView = (ImageView) LayoutInflater.from(mContext).inflate(R.layout.log_img,null);
        ImageLoaderUtil1.getImageLoader().displayImage(url,imageView,options);
        dialog.setContentView(imageView);
        dialog.show();
    }

}
