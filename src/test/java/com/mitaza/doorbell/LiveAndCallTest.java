/*
 * Drives MainActivity, LiveActivity and ICallActivity under Robolectric against StandInDoorbell
 * instances. Each test asserts on the app's screens and also on the doorbell's own state: speaker,
 * ringing, call on, lock opens and call log count. Before each test, setUpDoorbell configures a
 * doorbell over its own Camera session with a 20 s live time, a 45 s talk time and a 15 s call
 * wait, then stores it for the app. Timed behaviour is checked by advancing the main looper with
 * idle, one second short of a limit and then at it. dev() and cam() read index 0 of BaseActivity's
 * static lists, which is where the single stored doorbell appears.
 */
package com.mitaza.doorbell;

import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.mitaza.doorbell.bean.DeviceInfo;
import com.mitaza.doorbell.bean.MyCamera;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Monitor;
import com.tutk.IOTC.StandInDoorbell;
import com.tutk.extcmd.ZILINKEXTCMD;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Live view and the incoming call on a stand-in doorbell. */
public class LiveAndCallTest extends DoorbellTestBase {
    /** Its own UID: the storage is shared with other test runs. */
    private static final String UID = "T2CALLANDLIVEVIEW007";
    /**
     * The doorbell switched on before each test; tests press its button, end its calls and read
     * its counters through this reference.
     */
    private StandInDoorbell bell;

    @Before
    public void setUpDoorbell() {
        // The 15 is the call wait that the ringing countdown and the done_time check are measured
        // against.
        bell = switchOn(UID, "Front door", 15);
    }

    /** A stored doorbell with live view 20 s, talk 45 s and this call wait, set as its system screen does. */
    private StandInDoorbell switchOn(String uid, String name, int callWait) {
        // The account set here is the one the Camera session below logs in with and the one stored
        // for the app, so all three must match.
        StandInDoorbell doorbell = StandInDoorbell.switchOn(uid).setUser(0, "owner", "s3cret");
        Camera camera = new Camera();
        camera.connect(uid);
        camera.start(0, "owner", "s3cret");
        // The camera is connected and started before this control is sent; the 20, 45 and callWait
        // arguments are the times the tests count against.
        camera.sendIOCtrl(0, 39171, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(9003, 1,
                ZILINKEXTCMD.ZILINKDBELLDATASYSTEMCFG.parseContent(1, 1, 20, 45, callWait)));
        // The configuring session is closed before the doorbell is stored for the app.
        camera.disconnect();
        store(name, uid, "owner", "s3cret");
        return doorbell;
    }

    /** Starts the app (extras as a push notification's intent, or none) until the times are read. */
    private ActivityController<MainActivity> start(Intent intent) {
        // With no intent the plain launch is used; otherwise the given extras reach MainActivity
        // the way a notification's intent would carry them.
        ActivityController<MainActivity> main = intent == null ? launch()
                : Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Returns only once the first device is listed and its timeInfo is set, so timing tests
        // start with the configured times known.
        pump(() -> !BaseActivity.deviceInfoList.isEmpty() && dev().timeInfo != null);
        return main;
    }

    /**
     * Index 0 is the only doorbell in most tests; the two-doorbell test reads index 1 directly.
     */
    private static DeviceInfo dev() {
        return BaseActivity.deviceInfoList.get(0);
    }

    private static MyCamera cam() {
        return BaseActivity.cameraList.get(0);
    }

    private static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /** Taps the doorbell's row on the device list, as a user does to watch it. */
    private static Intent tapRow(MainActivity main) {
        // The click goes to the row's inner layout view; the LiveActivity intent it starts is
        // returned for callers to build the screen with.
        rows(main, R.id.list_item).get(0).findViewById(R.id.layout).performClick();
        return nextStartedIntent(LiveActivity.class);
    }

    /**
     * Moves the main looper's clock forward, running any delayed task that falls due in that span,
     * which is how the countdowns fire.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void liveViewShowsVideoTakesSnapshotAndRecordingAndUnlocks() {
        MainActivity main = start(null).get();
        ActivityController<LiveActivity> controller =
                Robolectric.buildActivity(LiveActivity.class, tapRow(main)).setup();
        LiveActivity live = controller.get();
        Monitor monitor = (Monitor) live.findViewById(R.id.monitor);
        // Waits for a frame on the monitor and a camera snapshot, so the snapshot click later has
        // an image to save.
        pump(() -> monitor.getLastFrame() != null && cam().Snapshot(0) != null);
        assertFalse(cam().isListening(0));
        assertFalse(bell.isSpeakerOn());

        // Both start off, as asserted above; one click each turns on listening on channel 0 and
        // the doorbell's speaker.
        live.findViewById(R.id.live_listen).performClick();
        live.findViewById(R.id.live_talk).performClick();
        assertTrue(cam().isListening(0));
        assertTrue(bell.isSpeakerOn());

        live.findViewById(R.id.live_snapshot).performClick();
        File[] shots = new File(STORAGE, "DoorBellSnapshot/" + UID).listFiles();
        assertEquals(1, shots.length);
        assertTrue(shots[0].length() > 0);
        // The saved snapshot must also be registered with MediaStore: the first row's DATA column
        // equals the file's path.
        try (Cursor c = live.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(shots[0].getAbsolutePath(), c.getString(0));
        }
        awaitToast(R.string.tips_snapshot_ok);

        // A toggle: the first click starts recording, the second stops it and saves the file, then
        // shows the saved toast.
        ToggleButton record = (ToggleButton) live.findViewById(R.id.live_record);
        record.performClick();
        assertTrue(cam().isRecording());
        record.performClick();
        assertEquals(text(R.string.tips_record_saved), toast());
        // The video folder is filtered by UID; the name is built as "<name>!<uid>_" and ends in
        // ".avi".
        File[] videos = new File(STORAGE, "DoorBell/video").listFiles((d, n) -> n.contains(UID));
        assertEquals(1, videos.length);
        assertTrue(videos[0].getName().startsWith("Front door!" + UID + "_"));
        assertTrue(videos[0].getName().endsWith(".avi") && videos[0].length() > 0);

        // the lock row shows as the doorbell allows unlocking while watching; its answer is toasted
        pump(() -> dev().liveUnLockEnable == 1);
        assertEquals(View.VISIBLE, live.findViewById(R.id.live_unlock_layout).getVisibility());
        EditText pwd = (EditText) live.findViewById(R.id.live_lock_pwd);
        pwd.setText("123456");
        live.findViewById(R.id.live_unlock).performClick();
        awaitToast(R.string.tips_open_lock_successfull);
        assertEquals(1, bell.getLockOpenCount());

        // Hanging up finishes the screen; only after destroy do the speaker and listening go off,
        // and the device keeps a snapshot.
        live.findViewById(R.id.live_hang_up).performClick();
        assertTrue(live.isFinishing());
        controller.pause().stop().destroy();
        pump(() -> !bell.isSpeakerOn() && !cam().isListening(0));
        assertNotNull(dev().Snapshot);
    }

    @Test
    public void unlockRefusesWrongOrEmptyPassword() {
        MainActivity main = start(null).get();
        LiveActivity live = Robolectric.buildActivity(LiveActivity.class, tapRow(main)).setup().get();
        EditText pwd = (EditText) live.findViewById(R.id.live_lock_pwd);
        // With the field empty the refusal is toasted at once, read with toast(); a wrong password
        // waits for the doorbell's answer, and no lock opens.
        live.findViewById(R.id.live_unlock).performClick();
        assertEquals(text(R.string.tips_lock_pwd_empty), toast());
        pwd.setText("654321");
        live.findViewById(R.id.live_unlock).performClick();
        awaitToast(R.string.tips_open_lock_fail);
        assertEquals(0, bell.getLockOpenCount());
    }

    @Test
    public void liveAndTalkTimesCloseTheLiveView() {
        MainActivity main = start(null).get();
        LiveActivity live = Robolectric.buildActivity(LiveActivity.class, tapRow(main)).setup().get();
        // Live time is 20 s: still open at 19 s, finishing at 20 s.
        idle(19);
        assertFalse(live.isFinishing());
        idle(1);
        assertTrue(live.isFinishing());

        // talking gets the talk time from the moment it starts
        live = Robolectric.buildActivity(LiveActivity.class, tapRow(main)).setup().get();
        // Talk starts at 10 s, so the 45 s talk time ends the view at 55 s, not at the 20 s live
        // limit: open at 54 s, finishing at 55 s.
        idle(10);
        live.findViewById(R.id.live_talk).performClick();
        idle(44);
        assertFalse(live.isFinishing());
        idle(1);
        assertTrue(live.isFinishing());
    }

    @Test
    public void buttonPressRingsAndCountsDownFromCallWait() {
        // The main screen is paused and stopped so the call screen is the only one shown.
        start(null).pause().stop();
        ActivityController<ICallActivity> controller = ringBell(bell);
        ICallActivity call = controller.get();
        assertTrue(dev().isCall);
        Monitor monitor = (Monitor) call.findViewById(R.id.monitor);
        pump(() -> monitor.getLastFrame() != null);
        // Call wait is 15 s: open after 15 s of idling, finishing after 16.
        idle(15);
        assertFalse(call.isFinishing());
        idle(1);
        assertTrue(call.isFinishing());
        // it was the only screen shown: the main screen comes back
        assertEquals(MainActivity.class.getName(), app().getNextStartedActivity().getComponent().getClassName());

        // the doorbell's hang-up ends the countdown too: the main screen comes back once
        controller.pause().stop().destroy();
        // endCall returns true, so the doorbell's call was still up after the screen closed; it is
        // ended before the second ring.
        assertTrue(bell.endCall());
        pump(() -> !dev().isCall);
        ringBell(bell);
        assertTrue(bell.endCall());
        // After the doorbell's hang-up exactly one MainActivity start is expected; 16 s later no
        // second one comes from the countdown.
        pump(() -> app().peekNextStartedActivity() != null);
        nextStartedIntent(MainActivity.class);
        idle(16);
        assertNull(app().getNextStartedActivity());
    }

    @Test
    public void answerTalksUntilTheDoorbellHangsUp() {
        start(null);
        ICallActivity call = ringBell(bell).get();
        // Answering finishes the call screen and opens LiveActivity with talk already checked; the
        // doorbell stops ringing and turns its speaker on.
        clickButton(call, R.string.answer);
        assertTrue(call.isFinishing());
        ActivityController<LiveActivity> controller = awaitNextScreen(LiveActivity.class);
        LiveActivity live = controller.get();
        assertTrue(((ToggleButton) live.findViewById(R.id.live_talk)).isChecked());
        pump(() -> bell.isSpeakerOn() && cam().isListening(0) && !bell.isRinging());
        assertTrue(bell.isCallOn());

        // The doorbell's hang-up finishes the live view; its speaker goes off once the view is
        // destroyed, and the device leaves the call state.
        assertTrue(bell.endCall());
        pump(() -> live.isFinishing());
        controller.pause().stop().destroy();
        pump(() -> !bell.isSpeakerOn());
        assertFalse(dev().isCall);
    }

    @Test
    public void hangUpOrTheDoorbellsEndClosesTheCall() {
        start(null);
        ActivityController<ICallActivity> controller = ringBell(bell);
        clickButton(controller.get(), R.string.hang_up);
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        pump(() -> !bell.isCallOn() && !dev().isCall);

        ICallActivity call = ringBell(bell).get();
        assertTrue(bell.endCall());
        pump(() -> call.isFinishing() && !dev().isCall);

        // hanging up a talk ends the call at the doorbell
        clickButton(ringBell(bell).get(), R.string.answer);
        ActivityController<LiveActivity> live = awaitNextScreen(LiveActivity.class);
        pump(() -> bell.isSpeakerOn() && !bell.isRinging());
        live.get().findViewById(R.id.live_hang_up).performClick();
        live.pause().stop().destroy();
        pump(() -> !bell.isCallOn() && !bell.isSpeakerOn());
        // Three rings in this test (hung up in the app, ended at the doorbell, answered then hung
        // up), so three call log entries.
        assertEquals(3, bell.getCallLogCount());
    }

    @Test
    public void answeredCallLeftByHomeStillEndsAndASecondRingCountsItsOwnWait() {
        // Created players are collected to tell whether the second doorbell's ring started a new
        // one.
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        StandInDoorbell second = switchOn(UID2, "Back door", 8);
        start(null);
        pump(() -> BaseActivity.deviceInfoList.size() == 2 && BaseActivity.deviceInfoList.get(1).timeInfo != null);
        // The second doorbell is given channel 1, so its video can be told apart from the first
        // one's on channel 0.
        BaseActivity.deviceInfoList.get(1).ChannelIndex = 1;
        clickButton(ringBell(bell).get(), R.string.answer);
        ActivityController<LiveActivity> live = awaitNextScreen(LiveActivity.class);
        pump(() -> bell.isCallOn() && !bell.isRinging());
        // Paused and stopped but not destroyed, as when the user leaves by Home; the 45 s talk
        // time still finishes it.
        live.pause().stop();
        idle(45);
        assertTrue(live.get().isFinishing());
        live.destroy();
        pump(() -> !bell.isCallOn() && !dev().isCall);

        // the next press rings again; a second doorbell (call wait 8 s) rings on that call screen
        ActivityController<ICallActivity> call = ringBell(bell);
        assertTrue(second.pressButton());
        pump(() -> app().peekNextStartedActivity() != null);
        int rung = players.size();
        // The second ring's intent reaches the call screen already shown through newIntent; a
        // player created after that means it rang.
        call.newIntent(nextStartedIntent(ICallActivity.class));
        pump(() -> players.size() > rung);
        // the first doorbell's video stops on its own channel; the second one's shows
        assertFalse(cam().isShowing(0));
        assertTrue(BaseActivity.cameraList.get(1).isShowing(1));
        // The second doorbell's call wait is 8 s: open after 8 s, finishing after 9.
        idle(8);
        assertFalse(call.get().isFinishing());
        idle(1);
        assertTrue(call.get().isFinishing());
    }

    @Test
    public void callUidScreenOpensTheRingingCall() {
        // The button is pressed before the app starts, so the call is already ringing when the
        // call_uid extra arrives.
        assertTrue(bell.pressButton());
        start(new Intent().putExtra("call_uid", UID));
        ICallActivity call = awaitNextScreen(ICallActivity.class).get();
        // the time it has rung already comes off the call wait (15 s)
        long rung = call.getIntent().getLongExtra("done_time", -1);
        // done_time must be at least 0 and under the 15 s call wait.
        assertTrue(rung >= 0 && rung < 15);
        assertNull(BaseActivity.uid);
    }

    @Test
    public void callUidScreenSaysAnEndedCallIsOver() {
        // No press here, so the call is not ringing: the app toasts that it is over and starts no
        // screen.
        start(new Intent().putExtra("call_uid", UID));
        awaitToast(R.string.tips_call_status2);
        assertNull(app().getNextStartedActivity());
    }
}
