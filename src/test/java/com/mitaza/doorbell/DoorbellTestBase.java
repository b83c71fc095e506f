package com.mitaza.doorbell;

import android.os.Looper;

import com.mitaza.doorbell.db.DatabaseManager;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.StandInDoorbell;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.MediaStoreProvider;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host around the app for every test: a phone's external storage and media store, sounds that
 * play, and a fresh in-process set of stand-in doorbells. The app's static lists are emptied, as a
 * new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DoorbellTestBase {
    /** External storage as on a phone: SnapshotAsyTask relies on this path. */
    protected static final File STORAGE = new File("/storage/emulated/0");
    protected static final String UID1 = "AAAAAAAAAAAAAAAAAAA1";
    protected static final String UID2 = "BBBBBBBBBBBBBBBBBBB2";

    @Before
    public void setUpHost() throws Exception {
        for (String dir : new String[]{"DoorBellSnapshot", "DoorBell", "DoorBellCallLog", "DoorBellAlarmLog"}) {
            delete(new File(STORAGE, dir));
        }
        STORAGE.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(STORAGE.getPath()));
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource ds) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        StandInDoorbell.reset();
        BaseActivity.deviceInfoList.clear();
        BaseActivity.cameraList.clear();
        BaseActivity.uid = null;
        BaseActivity.callLogMap.clear();
        BaseActivity.alarmLogMap.clear();
        MainActivity.isEditStatus = false;
        MainActivity.mRecordChoice = 0;
        Field listeners = BaseActivity.class.getDeclaredField("mIOTCListenerList");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(null)).clear();
    }

    @After
    public void tearDownHost() {
        for (Camera camera : BaseActivity.cameraList) {
            camera.disconnect();
        }
        StandInDoorbell.reset();
    }

    /** Stores a doorbell as the add screen does, without starting anything. */
    protected long store(String name, String uid, String acc, String pwd) {
        return new DatabaseManager(RuntimeEnvironment.getApplication())
                .addDevice(name, uid, "", "", acc, pwd, 3, 0);
    }

    /** Starts the program as a launcher would, and waits until every saved doorbell has settled. */
    protected ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        pump(() -> BaseActivity.deviceInfoList.stream()
                .noneMatch(d -> d.Status == R.string.connstus_connecting));
        return controller;
    }

    /**
     * Lets the stand-in library deliver its answers and the main looper handle them, until the
     * condition holds (fails after 10 s).
     */
    protected static void pump(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Camera.awaitIdle(2000);
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
