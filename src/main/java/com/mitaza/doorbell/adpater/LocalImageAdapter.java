package com.mitaza.doorbell.adpater;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mitaza.doorbell.R;
import com.mitaza.doorbell.bean.Snapshot;
import com.mitaza.doorbell.uitl.ImageLoaderUtil1;

import java.util.List;

/**
 * Grid of local snapshots, each with a check box that shows and toggles its isSelected flag. The
 * adapter keeps the list it is given, so flags set on its items show on the next redraw.
 */
public class LocalImageAdapter extends BaseAdapter {

    private Context mCtx;
    private List<Snapshot> mList;
    private LayoutInflater mInflater;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    public LocalImageAdapter(Context ctx, List<Snapshot> list) {
        mCtx = ctx;
        mList = list;
        mInflater = LayoutInflater.from(mCtx);
        // The image loader is shared; init only takes effect the first time.
        imageLoader = ImageLoaderUtil1.getImageLoader();
        imageLoader.init(ImageLoaderUtil1.getImageLoaderConfiguration(ctx));
        options = ImageLoaderUtil1.getPhotoImageOption();
    }

    @Override
    public int getCount() {
        return mList != null ? mList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.local_image_item, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.check = (CheckBox) convertView.findViewById(R.id.check);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final Snapshot snapshot = mList.get(position);
        imageLoader.displayImage("file://" + snapshot.getImagePath(), holder.image, options);
        holder.check.setChecked(snapshot.isSelected);
        holder.check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The CheckBox has already changed its own state; only the stored flag follows it.
                snapshot.isSelected = ((CheckBox) view).isChecked();
            }
        });
        return convertView;
    }

    /**
     * Replaces the list and redraws every cell.
     */
    public void setData(List<Snapshot> list) {
        mList = list;
        notifyDataSetChanged();
    }

    static class ViewHolder {
        private ImageView image;
        private CheckBox check;
    }
}
