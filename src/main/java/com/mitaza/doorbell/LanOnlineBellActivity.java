/*
 * Searches the local network for cameras with Camera.SearchLAN in the background and lists each
 * hit's UID and IP in a RecyclerView. Tapping a hit adds it as a new doorbell. A search runs on
 * create and from the refresh button, and isSearched lets only one run at a time behind a
 * non-cancelable progress dialog. Adding compares the UID against MainActivity.cameraList ignoring
 * case. A new UID is stored in the database with fixed name and admin credentials, appended to
 * BaseActivity's shared device and camera lists, and given a refresh task, after which
 * MainActivity opens.
 */
package com.mitaza.doorbell;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.st_LanSearchInfo2;
import com.mitaza.doorbell.bean.DeviceInfo;
import com.mitaza.doorbell.bean.MyCamera;
import com.mitaza.doorbell.db.DatabaseManager;
import com.mitaza.doorbell.modle.RefreshAsyTask;
import com.mitaza.doorbell.uitl.Utils;

import java.util.ArrayList;
import java.util.List;

public class LanOnlineBellActivity extends AppCompatActivity {

    /**
     * Shared with the adapter. It is cleared when a search starts and refilled with that search's
     * results.
     */
    private List<SearchResult> list = new ArrayList<>();
    private ProgressDialog progressdlg;
    private RecyclerView recyclerView;
    private RecordAdapter recordAdapter;
    private Button searchBt;
    /**
     * True while a search task is running. Refresh taps during that time are ignored.
     */
    private boolean isSearched = false;
    private Toolbar toolbar;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lan_online_list);
        toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.mipmap.ic_ab_up_white);
        TextView title = (TextView)this.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.txtAddCamera));
        this.setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        searchBt = (Button)findViewById(R.id.btnRefresh);
        recyclerView = (RecyclerView) findViewById(R.id.lan_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(LanOnlineBellActivity.this));
        recordAdapter = new RecordAdapter(LanOnlineBellActivity.this, list);
        recyclerView.setAdapter(recordAdapter);
        progressdlg = new ProgressDialog(this);
        progressdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressdlg.setMessage(getString(R.string.searching_tip));
        searchCamera();
        searchBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchCamera();
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only the toolbar navigation listener is bound again in landscape; the views are not
        // rebuilt.
        super.onConfigurationChanged(newConfig);
        if (this.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } else if (this.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT) {

        }
    }

    private void searchCamera() {
        if (!isSearched) {
            isSearched = true;
            new AsyncTask<Void, Void, List<SearchResult>>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    progressdlg.setMessage(getString(R.string.searching_tip));
                    progressdlg.setCancelable(false);
                    progressdlg.show();
                    // Cleared on the main thread before the background search, so the list shows
                    // empty while the dialog is up.
                    list.clear();
                    recordAdapter.notifyDataSetChanged();
                }

                @Override
                protected List<SearchResult> doInBackground(Void... params) {
                    // SearchLAN blocks, so it runs in the background, into a list of its own that
                    // onPostExecute hands to the shown one. A null or empty answer adds nothing.
                    List<SearchResult> found = new ArrayList<>();
                    st_LanSearchInfo2[] arrResp = Camera.SearchLAN();
                    if (arrResp != null && arrResp.length > 0) {
                        for (st_LanSearchInfo2 resp : arrResp) {
                            // String.trim also strips NUL padding and other control bytes from the
                            // fixed-size UID and IP byte fields.
                            found.add(new SearchResult(new String(resp.UID).trim(), new String(resp.IP).trim(), resp.port));
                        }
                    }
                    return found;
                }

                @Override
                protected void onPostExecute(List<SearchResult> searchResults) {
                    // Cleared only once results arrive, so the refresh button starts a new search
                    // only after the previous one ends.
                    isSearched = false;
                    progressdlg.dismiss();
                    // Results are appended to the cleared shared list. setData then keeps the
                    // outer field on that same list and refreshes the rows.
                    list.addAll(searchResults);
                    recordAdapter.setData(list);
                    if (searchBt.getVisibility() == View.GONE) {
                        searchBt.setVisibility(View.VISIBLE);
                    }
                    super.onPostExecute(searchResults);
                }
            }.execute();
        }
    }

    /**
     * One search hit. Only UID and IP are kept from the constructor arguments.
     */
    private class SearchResult {
        public String UID;
        public String IP;

        public SearchResult(String uid, String ip, int port) {
            UID = uid;
            IP = ip;
        }
    }

    public class RecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<SearchResult> mList = null;
        private Context mContext = null;
        private LayoutInflater mInflater = null;

        public RecordAdapter(Context context, List<SearchResult> list) {
            this.mContext = context;
            this.mList = list;
            mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows.
            return mList != null ? mList.size() : 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            ((ItemViewHolder) holder).ssid.setText(mList.get(position)
                    .UID);
            ((ItemViewHolder) holder).wifiIP.setText(mList.get(position)
                    .IP);
            ((ItemViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is captured when the row is bound, and the click reads the
                    // outer list at that position.
                    SearchResult searchResult = list.get(position);
                    done(searchResult);
                }
            });
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            private TextView ssid;
            private TextView wifiIP;

            public ItemViewHolder(View itemView) {
                super(itemView);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.lan_online_item, parent,
                    false);
            ItemViewHolder holder = new ItemViewHolder(view);
            holder.ssid = (TextView) view.findViewById(R.id.wifi_SSID);
            holder.wifiIP = (TextView) view.findViewById(R.id.wifi_ip);
            return holder;
        }

        public void setData(List<SearchResult> listP) {
            list = listP;
            notifyDataSetChanged();
        }

    }

    private void done(SearchResult searchResult) {
        boolean duplicated = false;
        // Compares against every camera in MainActivity.cameraList ignoring case. A match shows a
        // warning dialog and keeps this screen open.
        for (MyCamera camera : MainActivity.cameraList) {
            if (searchResult.UID.equalsIgnoreCase(
                    camera.getUID())) {
                duplicated = true;
                break;
            }
        }
        if (duplicated) {
            Utils.showAlert(LanOnlineBellActivity.this,
                    getText(R.string.tips_warning),
                    getText(R.string.tips_add_camera_duplicated),
                    getText(R.string.ok));
        } else {
            DatabaseManager dbm = new DatabaseManager(LanOnlineBellActivity.this);
            int channel = 0;
            // Stored as "Doorbell" with empty fields, admin/admin credentials, the value 3 and
            // channel 0. Only a db_id above 0 counts as success.
            long db_id = dbm.addDevice("Doorbell", searchResult.UID,
                    "", "", "admin", "admin", 3, channel);
            if (db_id > 0) {
                Toast.makeText(LanOnlineBellActivity.this,
                        getText(R.string.tips_add_camera_ok).toString(),
                        Toast.LENGTH_SHORT).show();
                MyCamera camera = new MyCamera("Doorbell", searchResult.UID,
                        "admin", "admin");
                camera.setHandler(((DoorBellApp)getApplication()).handler);
                // The in-memory entry reuses the database id and the camera's UUID, starts with
                // the connecting status text and has isCheckSecurity set.
                DeviceInfo dev = new DeviceInfo(db_id, camera.getUUID(), "Doorbell",
                        searchResult.UID, "admin", "admin", R.string.connstus_connecting,
                        3, channel, null);
                dev.isCheckSecurity = true;
                BaseActivity.deviceInfoList.add(dev);
                BaseActivity.cameraList.add(camera);

                // Started on the thread pool executor, so it does not wait behind other AsyncTasks
                // run with execute.
                RefreshAsyTask refreshAsyTask = new RefreshAsyTask(camera, dev);
                refreshAsyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            // MainActivity opens even when the database insert returned 0 or less.
            Intent intent = new Intent();
            intent.setClass(LanOnlineBellActivity.this, MainActivity.class);
            LanOnlineBellActivity.this.startActivity(intent);
            overridePendingTransition(R.anim.slide_bottom_in,
                    R.anim.silde_bottom_out);
            finish();
        }
    }


}
