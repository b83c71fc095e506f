package com.mitaza.doorbell;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mitaza.doorbell.adpater.PictureAdapter;
import com.mitaza.doorbell.adpater.RecordAdapter;
import com.mitaza.doorbell.adpater.VideoAdapter;
import com.mitaza.doorbell.bean.DeviceInfo;
import com.mitaza.doorbell.bean.MyCamera;
import com.mitaza.doorbell.bean.Snapshot;
import com.mitaza.doorbell.db.DatabaseManager;
import com.mitaza.doorbell.fragment.DoorBellFragment1;
import com.mitaza.doorbell.modle.RefreshAllRunable;
import com.mitaza.doorbell.modle.SnapshotAsyTask;

import java.util.List;
import java.util.Map;

/**
 * The start screen. It loads the saved doorbells, connects them, and shows one of four lists:
 * the doorbells (DoorBellFragment1), their records (call or alarm log), their snapshots and their
 * videos; a fifth tab leads to the local settings and the ringtone.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener,
        BaseActivity.CamStatusInfo {
    /**
     * Edit mode of the device list, toggled by DoorBellFragment1's menu.
     */
    public static boolean isEditStatus = false;
    /**
     * Which log a row of the records tab opens: 0 call log, 1 alarm log.
     */
    public static int mRecordChoice = 0;

    private static final int TAB_DEVICES = 0;
    private static final int TAB_RECORDS = 1;
    private static final int TAB_PICTURES = 2;
    private static final int TAB_VIDEOS = 3;
    private static final int TAB_SETTINGS = 4;

    private int mTab = TAB_DEVICES;
    private DoorBellFragment1 doorBellFragment;
    private RecyclerView mList;
    private RadioGroup mRecordGroup;
    private View mSettingsPanel;
    private RecordAdapter recordAdapter;
    private PictureAdapter pictureAdapter;
    private VideoAdapter videoAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lists are static, so a second MainActivity (or a return to this one) keeps them.
        if (cameraList.isEmpty()) {
            loadDevices();
        }
        setContentView(R.layout.main_activity);

        mList = (RecyclerView) findViewById(R.id.main_list);
        mList.setLayoutManager(new LinearLayoutManager(this));
        mRecordGroup = (RadioGroup) findViewById(R.id.record_choice);
        mSettingsPanel = findViewById(R.id.settings_panel);
        mRecordGroup.check(mRecordChoice == 1 ? R.id.record_alarm : R.id.record_call);
        mRecordGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                mRecordChoice = checkedId == R.id.record_alarm ? 1 : 0;
            }
        });
        findViewById(R.id.tab_devices).setOnClickListener(this);
        findViewById(R.id.tab_records).setOnClickListener(this);
        findViewById(R.id.tab_pictures).setOnClickListener(this);
        findViewById(R.id.tab_videos).setOnClickListener(this);
        findViewById(R.id.tab_settings).setOnClickListener(this);
        findViewById(R.id.btn_local_set).setOnClickListener(this);
        findViewById(R.id.btn_ring_set).setOnClickListener(this);

        FragmentManager fm = getSupportFragmentManager();
        doorBellFragment = (DoorBellFragment1) fm.findFragmentById(R.id.main_content);
        if (doorBellFragment == null) {
            doorBellFragment = new DoorBellFragment1();
            fm.beginTransaction().add(R.id.main_content, doorBellFragment).commit();
        }
    }

    /**
     * Reads the saved doorbells into deviceInfoList and cameraList (same order), gives each a
     * MyCamera posting to the app's handler, and connects them all off the UI thread.
     */
    private void loadDevices() {
        DatabaseManager manager = new DatabaseManager(this);
        List<DeviceInfo> list = manager.getDeviceList();
        for (DeviceInfo dev : list) {
            MyCamera camera = new MyCamera(dev.NickName, dev.UID, dev.View_Account, dev.View_Password);
            camera.setHandler(app.handler);
            dev.UUID = camera.getUUID();
            dev.Status = R.string.connstus_connecting;
            dev.isCheckSecurity = true;
            deviceInfoList.add(dev);
            cameraList.add(camera);
        }
        if (!cameraList.isEmpty()) {
            new Thread(new RefreshAllRunable(cameraList, deviceInfoList)).start();
        }
    }

    @Override
    public void showBackUp(Toolbar toolbar, ActionBar actionBar) {
        toolbar.setTitle("");
        TextView title = (TextView) toolbar.findViewById(R.id.title);
        title.setText(R.string.app_name);
        setSupportActionBar(toolbar);
    }

    @Override
    public void registerIOTCListener() {
        registerIOTCListener(this);
    }

    @Override
    public void unregisterIOTCListener() {
        unregisterIOTCListener(this);
    }

    /**
     * The records and videos rows show each doorbell's status, so they follow its changes.
     */
    @Override
    public void statusInfo(DeviceInfo devInfo) {
        if (mList != null && mList.getAdapter() != null) {
            mList.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the current tab (the device list at first); doorbells may have been added or
        // deleted, or snapshots taken, on other screens.
        showTab(mTab);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.tab_devices:
                showTab(TAB_DEVICES);
                break;
            case R.id.tab_records:
                showTab(TAB_RECORDS);
                break;
            case R.id.tab_pictures:
                showTab(TAB_PICTURES);
                break;
            case R.id.tab_videos:
                showTab(TAB_VIDEOS);
                break;
            case R.id.tab_settings:
                showTab(TAB_SETTINGS);
                break;
            case R.id.btn_local_set:
                intent = new Intent(this, LocalSetActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_ring_set:
                intent = new Intent(this, RingSetupActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the device list fragment on the first tab and hides it (and its edit menu) on the
     * others, which share one RecyclerView.
     */
    private void showTab(int tab) {
        mTab = tab;
        if (tab == TAB_DEVICES) {
            getSupportFragmentManager().beginTransaction().show(doorBellFragment).commit();
        } else {
            getSupportFragmentManager().beginTransaction().hide(doorBellFragment).commit();
        }
        mList.setVisibility(tab == TAB_RECORDS || tab == TAB_PICTURES || tab == TAB_VIDEOS
                ? View.VISIBLE : View.GONE);
        mRecordGroup.setVisibility(tab == TAB_RECORDS ? View.VISIBLE : View.GONE);
        mSettingsPanel.setVisibility(tab == TAB_SETTINGS ? View.VISIBLE : View.GONE);

        switch (tab) {
            case TAB_RECORDS:
                if (recordAdapter == null) {
                    recordAdapter = new RecordAdapter(this, deviceInfoList);
                }
                mList.setAdapter(recordAdapter);
                recordAdapter.setData(deviceInfoList);
                break;
            case TAB_PICTURES:
                if (pictureAdapter == null) {
                    pictureAdapter = new PictureAdapter(this, deviceInfoList);
                }
                mList.setAdapter(pictureAdapter);
                pictureAdapter.setData(deviceInfoList);
                SnapshotAsyTask snapshotAsyTask = new SnapshotAsyTask(this);
                snapshotAsyTask.setSnapshotMap(new SnapshotAsyTask.GetSnapshotMap() {
                    @Override
                    public void getSnapshotMap(Map<String, List<Snapshot>> snapshotMap) {
                        pictureAdapter.setImgData(snapshotMap);
                    }
                });
                snapshotAsyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case TAB_VIDEOS:
                if (videoAdapter == null) {
                    videoAdapter = new VideoAdapter(this, deviceInfoList);
                }
                mList.setAdapter(videoAdapter);
                videoAdapter.setData(deviceInfoList);
                break;
            default:
                mList.setAdapter(null);
                break;
        }
        invalidateOptionsMenu();
    }
}
