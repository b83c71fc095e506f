package com.mitaza.doorbell;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Button;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.MediaStoreProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

    // ---------------------------------------------------------------- helpers the test classes share

    /** Lays a list of the activity out on a phone-sized screen (binding its rows) and returns its rows. */
    protected static List<View> rows(Activity activity, int listId) {
        return rows(activity, listId, 1920);
    }

    /** As {@link #rows(Activity, int)}, on a screen of this height. */
    protected static List<View> rows(Activity activity, int listId, int height) {
        return rows((ViewGroup) activity.findViewById(listId), height);
    }

    /** Lays the list or grid out on a phone-sized screen, so that it makes its rows, and returns them. */
    protected static List<View> rows(ViewGroup list) {
        return rows(list, 1920);
    }

    /** As {@link #rows(ViewGroup)}, on a screen of this height. */
    protected static List<View> rows(ViewGroup list, int height) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, height);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** The text of the TextView with this id inside the view (a list row, a dialog's view). */
    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The text of the activity's TextView with this id. */
    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A string resource of the app. */
    protected static String text(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    /** Clicks the activity's button with this text (for buttons that have no id). */
    protected static void clickButton(Activity activity, int textId) {
        View button = findButton(activity.getWindow().getDecorView(), text(textId));
        assertNotNull(button);
        button.performClick();
    }

    private static View findButton(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits until the latest toast is this string resource. */
    protected static void awaitToast(int resId) {
        String expected = text(resId);
        pump(() -> expected.equals(toast()));
    }

    protected static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message))
                .getText().toString();
    }

    /** Presses a button of the latest (support) AlertDialog; its handler runs on the main looper. */
    protected static void pressDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The intent of the next screen the app started, which must be of this class. Robolectric keeps
     * one queue of started activities for the whole app, whichever activity started them.
     */
    protected static Intent nextStartedIntent(Class<?> screen) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the next screen the app started, which must be of this class, as Android would. */
    protected static <T extends Activity> ActivityController<T> startNextScreen(Class<T> screen) {
        return Robolectric.buildActivity(screen, nextStartedIntent(screen)).setup();
    }

    /** Waits until the app starts a screen (on a doorbell's message), then runs it as startNextScreen. */
    protected static <T extends Activity> ActivityController<T> awaitNextScreen(Class<T> screen) {
        pump(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return startNextScreen(screen);
    }

    /** Saves from the screen's menu and waits for the toast showing the doorbell's answer. */
    protected static void save(Activity screen, int answer) {
        ShadowToast.reset();
        shadowOf(screen).clickMenuItem(R.id.action_save);
        awaitToast(answer);
    }

    /** Fills in and confirms the white list's edit dialog for the user on this row. */
    protected static void editUser(WhiteListSetActivity screen, int row, String name, String pwd, String confirm) {
        screen.findViewById(row).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.user_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.new_pwd)).setText(pwd);
        ((EditText) dialog.findViewById(R.id.confirm_pwd)).setText(confirm);
        dialog.findViewById(R.id.confirm).performClick();
    }

    /** Presses the doorbell's button and runs the call screen the app starts. */
    protected static ActivityController<ICallActivity> ringBell(StandInDoorbell bell) {
        assertTrue(bell.pressButton());
        return awaitNextScreen(ICallActivity.class);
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
