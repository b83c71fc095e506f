/*
 * Lists the recorded video files stored for one doorbell device and lets the user open, select and
 * delete them. onCreate finds the device from the uid and uuid extras, then scans DoorBell/video
 * on external storage off the main thread and hands the matches to LocalVideoAdapter on the UI
 * thread. The toolbar's file button opens a popup that selects all, flips every selection or
 * deletes the checked files. Deletion runs on a worker thread that records each handled entry in
 * DELE_VIDEO_FILES, and the UI thread then strips those entries from movieInfoList. The activity
 * and the adapter share that one list object, so selection flags set in either place are seen by
 * both.
 */
package com.mitaza.doorbell;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mitaza.doorbell.bean.DeviceInfo;
import com.mitaza.doorbell.bean.MovieInfo;
import com.mitaza.doorbell.uitl.Utils;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LocalVideoActivity extends AppCompatActivity {
    private final String TAG = LocalVideoActivity.class.getSimpleName();
    private Toolbar toolbar = null;
    private RecyclerView recyclerView = null;
    private LocalVideoAdapter mAdapter;
    private int Stutas = 0;
    private DeviceInfo mDev;

    /**
     * Shared backing list: the adapter holds this same object, and the scan, selection and delete
     * steps all change it in place.
     */
    private List<MovieInfo> movieInfoList = new ArrayList<MovieInfo>();
    /**
     * Entries handled by deleteImageAtPosition during one delete pass; the UI thread removes them
     * from movieInfoList and then empties this list.
     */
    final List<MovieInfo> DELE_VIDEO_FILES = new ArrayList<>();
    /**
     * True from the tap on delete until the UI thread has applied the result; while it is set the
     * file button does not open the popup.
     */
    private boolean isDeleing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.local_video);

        Bundle extras = this.getIntent().getExtras();
        // The device is picked by matching both the uuid and uid extras, case-insensitively; mDev
        // keeps the first entry in BaseActivity.deviceInfoList that matches both, and stays null
        // if none does.
        String devUUID = extras.getString("uuid");
        String devUID = extras.getString("uid");
        for (DeviceInfo deviceInfo : BaseActivity.deviceInfoList) {
            if (devUUID.equalsIgnoreCase(deviceInfo.UUID) && devUID.equalsIgnoreCase(deviceInfo.UID)) {
                mDev = deviceInfo;
                break;
            }
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        TextView title = (TextView) findViewById(R.id.title);
        ImageView fileOpr = (ImageView) findViewById(R.id.file_opr);
        fileOpr.setVisibility(View.VISIBLE);
        title.setText(getResources().getString(R.string.local_video));
        toolbar.setNavigationIcon(R.mipmap.ic_ab_up_white);

        // UX：menu bar
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = (RecyclerView) findViewById(R.id.list_item);

        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);

        for (MovieInfo movieInfo : movieInfoList) {
            movieInfo.isSelecte = false;
        }

        // The adapter gets the same list object, so later addAll and removeAll calls on
        // movieInfoList are what it shows once notified.
        mAdapter = new LocalVideoAdapter(this, movieInfoList);

        recyclerView.setAdapter(mAdapter);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The scan runs off the main thread. It keeps only files in DoorBell/video whose names
        // contain the device UID, and the UI thread adds them to the list the adapter holds.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<MovieInfo> found = new ArrayList<MovieInfo>();
                File file = new File(Environment.getExternalStorageDirectory() + "/DoorBell/video/");
                if (file.exists()) {
                    File[] files = file.listFiles();
                    if (files != null && files.length > 0) {
                        for (File fs : files) {
                            String ss = fs.getName();
                            // Only names containing the device UID are kept, so recordings of
                            // other devices in the shared folder are left out.
                            if (ss.contains(mDev.UID)) {
                                MovieInfo mi = new MovieInfo();
                                mi.setDisplayName(ss);
                                mi.setPath(fs.getAbsolutePath());
                                mi.setDate(new Date(fs.lastModified()));
                                // The name is split at its first '!': for "Cam1!rec.avi" the
                                // camera name is "Cam1" and the video name is "rec.avi".
                                mi.setCamerName(ss.substring(0, ss.indexOf("!")));
                                mi.setVideoName(ss.substring(ss.indexOf("!") + 1));
                                mi.setSize(getSize(fs.length()));
                                found.add(mi);
                            }
                        }
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Results are added on the UI thread so the adapter's list is only changed
                        // on the thread that draws it.
                        movieInfoList.addAll(found);
                        mAdapter.setmList(movieInfoList);
                    }
                });
            }
        }).start();

        fileOpr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps on the file button are ignored while a delete pass is still running.
                if (!isDeleing) {
                    controlPopDataRate();
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // When the orientation is landscape, the toolbar's up button is given a listener that
        // closes the activity, the same as the one set in onCreate; portrait does nothing more.
        super.onConfigurationChanged(newConfig);
        // 检查目前是横向还是直向
        if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 横向
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 直向
        }
    }

    /**
     * Builds and shows the file-operation popup each time it is called; the isDeleing check
     * repeats the caller's guard so no popup opens during a delete.
     */
    private void controlPopDataRate() {
        if (isDeleing) {
            return;
        }
        // 取得主畫面的长度与宽度
        Rect frame = new Rect();
        this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // 动作颱高度
        int height = getSupportActionBar().getHeight();
        // frame.top is where the visible window starts below the status bar; adding the action bar
        // height puts the popup just under the toolbar.
        int yOffset = frame.top + height;
        // The popup sits 5 dp in from the right edge, converted to pixels for showAtLocation.
        int xOffset = Utils.Dp2Px(this, 5);

        View popv_stream = getLayoutInflater().inflate(
                R.layout.popup_file, null);
        Button all = (Button) popv_stream.findViewById(R.id.all);
        Button deselect = (Button) popv_stream.findViewById(R.id.deselect);
        Button dele = (Button) popv_stream.findViewById(R.id.dele);
        // Each button handler dismisses this popup first, so it is captured as a final local.
        final PopupWindow popupWindow_st = new PopupWindow(popv_stream, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow_st.dismiss();
                // Setting every flag and calling setmList redraws each checkbox as checked.
                for (MovieInfo movieInfo : movieInfoList) {
                    movieInfo.isSelecte = true;
                }
                mAdapter.setmList(movieInfoList);
            }
        });
        deselect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow_st.dismiss();
                // Flips each item's flag rather than clearing it: selections true, false, true
                // become false, true, false.
                for (MovieInfo movieInfo : movieInfoList) {
                    if (movieInfo.isSelecte) {
                        movieInfo.isSelecte = false;
                    } else {
                        movieInfo.isSelecte = true;
                    }
                }
                mAdapter.setmList(movieInfoList);
            }
        });
        dele.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow_st.dismiss();
                // Set before the worker starts so the file button stays blocked until the UI
                // thread resets it.
                isDeleing = true;
                // The worker goes through a copy taken here, so the list may change meanwhile.
                final List<MovieInfo> shown = new ArrayList<MovieInfo>(movieInfoList);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Only entries checked when the snapshot was taken have their files
                        // removed.
                        for (MovieInfo movieInfo : shown) {
                            if (movieInfo.isSelecte) {
                                deleteImageAtPosition(movieInfo);
                            }
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // removeAll matches the recorded entries, then the list is cleared
                                // so the next pass starts empty before the flag is reset.
                                movieInfoList.removeAll(DELE_VIDEO_FILES);
                                DELE_VIDEO_FILES.clear();
                                mAdapter.setmList(movieInfoList);
                                isDeleing = false;
                            }
                        });
                    }
                }).start();
            }
        });

        // 点选外面其它地方应该要消失
        popupWindow_st.setFocusable(true);
        popupWindow_st.setOutsideTouchable(true);
        // With focusable, outside-touchable and a background drawable set, a touch outside the
        // popup closes it.
        popupWindow_st.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        popupWindow_st.showAtLocation(toolbar, Gravity.RIGHT | Gravity.TOP, xOffset, yOffset);
    }

    /**
     * RecyclerView adapter that binds each MovieInfo to one row and opens the file in a video
     * player on tap.
     */
    public class LocalVideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        // Context 上下文
        private Context mContext = null;
        // 动态列表對象
        private List<MovieInfo> movieInfos = null;
        // Layout Inflater物件
        private LayoutInflater mInflater = null;

        /**
         * The list is held by reference, not copied, so changes made by the activity show after a
         * notify.
         */
        public LocalVideoAdapter(Context context, List<MovieInfo> datas) {
            // 共通使用的Context
            this.mContext = context;
            // 动态列表對象
            this.movieInfos = datas;
            // 建立 Layout Inflater
            this.mInflater = LayoutInflater.from(this.mContext);
        }

        /**
         * A null list counts as empty, giving zero rows.
         */
        @Override
        public int getItemCount() {
            // 傳回列表笔数
            if (this.movieInfos != null) {
                return movieInfos.size();
            } else {
                return 0;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            ((ItemViewHolder) viewHolder).videoCam.setText(movieInfos.get(position).getCamerName());
            ((ItemViewHolder) viewHolder).videoName.setText(movieInfos.get(position).getVideoName());
            ((ItemViewHolder) viewHolder).videoize.setText(movieInfos.get(position).getSize());
            ((ItemViewHolder) viewHolder).videoTime.setText(getDateTime(movieInfos.get(position).getDate()));
            ((ItemViewHolder) viewHolder).checkBox.setChecked(movieInfos.get(position).isSelecte);

            ((ItemViewHolder) viewHolder).checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The flag on the model is flipped without a notify, because the checkbox has
                    // already redrawn itself on the tap.
                    if (movieInfos.get(position).isSelecte) {
                        movieInfos.get(position).isSelecte = false;
                    } else {
                        movieInfos.get(position).isSelecte = true;
                    }
                }
            });
            ((ItemViewHolder) viewHolder).itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String bpath = "file://" + movieInfos.get(position).getPath();
                    Intent it = new Intent(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(bpath);
                    it.setDataAndType(uri, "video/*");
                    startActivity(it);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // 加载item布局 view
            View convertView = this.mInflater.inflate(R.layout.local_video_item, viewGroup, false);
            ItemViewHolder rh = new ItemViewHolder(convertView);

            rh.videoName = (TextView) convertView.findViewById(R.id.file_name);
            rh.checkBox = (CheckBox) convertView.findViewById(R.id.check);
            rh.videoTime = (TextView) convertView.findViewById(R.id.file_time);
            rh.videoize = (TextView) convertView.findViewById(R.id.file_size);
            rh.videoCam = (TextView) convertView.findViewById(R.id.file_camer);
            return rh;
        }

        /**
         * Swaps in the given list and asks for a full redraw; the activity passes its own
         * movieInfoList, so this mostly forces a refresh.
         */
        public void setmList(List<MovieInfo> movieInfos){
            this.movieInfos = movieInfos;
            notifyDataSetChanged();
        }

        /**
         * Does the same as setmList: replace the list, then redraw all rows.
         */
        public void notifyData(List<MovieInfo> mList) {
            this.movieInfos = mList;
            // 发通知
            this.notifyDataSetChanged();
        }
        // ViewHolder继承RecyclerView.ViewHolder
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            // 布局listitem中需要用到的视图对象.
            private TextView videoName = null;
            private TextView videoCam = null;
            private TextView videoTime = null;
            private TextView videoize = null;
            private CheckBox checkBox = null;

            public ItemViewHolder(View itemView) {
                super(itemView);
            }
        }
    }


    /**
     * Walks a folder and its subfolders, adding every .avi file to movieInfoList with the same '!'
     * name split as the scan in onCreate; the array from listFiles is not kept, since the filter
     * works through its side effect.
     */
    private void getVideoFile(final File file) {// 获得视频文件
        file.listFiles(new FileFilter() {

            @Override
            public boolean accept(File file) {

                // sdCard找到视频名称
                String fileN = file.getName();

                // The extension is taken from the last dot, so "a.b.avi" yields ".avi"; only names
                // without a dot are checked for being a directory.
                int i = fileN.lastIndexOf(".");
                if (i != -1) {
                    String name = fileN.substring(i);
                    if (name.equalsIgnoreCase(".avi")) {
                        String ss = file.getName();
                        MovieInfo mi = new MovieInfo();
                        mi.setDisplayName(ss);
                        mi.setPath(file.getAbsolutePath());
                        mi.setDate(new Date(file.lastModified()));
                        mi.setCamerName(ss.substring(0, ss.indexOf("!")));
                        mi.setVideoName(ss.substring(ss.indexOf("!") + 1));
                        mi.setSize(getSize(file.length()));
                        movieInfoList.add(mi);
                        return true;
                    }

                } else if (file.isDirectory()) {// 如果是文件夹的话
                    // Recursion goes into each subfolder and fills the same movieInfoList.
                    getVideoFile(file);
                }
                return false;
            }
        });
    }

    /**
     * Turns a byte count into a short label using 1024-based units and whole-number division, so
     * fractions are dropped.
     */
    private String getSize(long lsize) {
        StringBuilder sb = new StringBuilder();
        // Up to 1024 bytes, including 1024 itself, is shown in bytes: 1024 gives "1024B".
        if (lsize <= 1024) {
            sb.append(lsize).append("B");
            return sb.toString();
        } else if (lsize > 1024 && lsize <= (1024 * 1024)) {
            // Example: 1536 bytes gives 1536 / 1024 = 1, so "1KB".
            return sb.append(lsize / 1024).append("KB").toString();
        } else if (lsize > (1024 * 1024) && lsize <= (1024 * 1024 * 1024)) {
            // Example: 5,000,000 bytes gives 5,000,000 / 1,048,576 = 4, so "4MB".
            return sb.append(lsize / (1024 * 1024)).append("MB").toString();
        } else if (lsize > 0) {
            // Above 1024^3 bytes the value is shown in whole gigabytes with the suffix "G".
            return sb.append(lsize / (1024 * 1024 * 1024)).append("G").toString();
        } else {
            return sb.append(lsize).append("B").toString();
        }
    }

    @SuppressLint("SimpleDateFormat")
    private String getDateTime(Date date) {
        // Year-month-day, then two spaces, then 24-hour time with seconds, in the device's default
        // time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
        return dateFormat.format(date);
    }


    /**
     * Removes the file at the entry's path and returns whether File.delete succeeded; this runs on
     * the delete worker thread.
     */
    public final boolean deleteImageAtPosition(MovieInfo movieInfo) {
        // 删除文件
        File file = new File(movieInfo.path);
        boolean deleted = file.delete();

        // The entry is recorded whether or not the delete succeeded, so the UI thread drops it
        // from the list either way.
        DELE_VIDEO_FILES.add(movieInfo);
        return deleted;
    }
}
