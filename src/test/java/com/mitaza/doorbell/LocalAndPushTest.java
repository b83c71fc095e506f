/*
 * Tests drive the app through MainActivity's settings tab and through broadcasts sent on the
 * application, then read results from Robolectric shadows. MediaPlayers are collected in creation
 * order through ShadowMediaPlayer's create listener, notifications through the NotificationManager
 * shadow, and SCO routing through AudioManager. The broadcast helpers idle the main looper after
 * sending so the receivers have run before the asserts. Doorbells come from StandInDoorbell and
 * are stored with credentials; one stored with a wrong password checks that it receives no token.
 */
package com.mitaza.doorbell;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import com.tencent.android.tpush.XGPushConfig;
import com.tutk.IOTC.StandInDoorbell;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The local setting and the ringtone (chosen on RingSetupActivity, played by
 * ICallActivity), the push tokens a connecting doorbell receives and the notification of an XG
 * message, and BluetoothReceiver's SCO switching.
 */
public class LocalAndPushTest extends DoorbellTestBase {
    /**
     * The application is shared by the broadcast helpers and the system-service lookups.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void localSetCheckboxIsKeptForTheNextScreen() {
        MainActivity main = launch().get();
        CheckBox box = (CheckBox) openFromSettings(main, R.id.btn_local_set, LocalSetActivity.class)
                .get().findViewById(R.id.local_set);
        // Checked by default; after one click a newly opened LocalSetActivity reads it unchecked,
        // so the value outlives the screen.
        assertTrue(box.isChecked());
        box.performClick();
        box = (CheckBox) openFromSettings(main, R.id.btn_local_set, LocalSetActivity.class)
                .get().findViewById(R.id.local_set);
        assertFalse(box.isChecked());
    }

    @Test
    public void chosenRingtoneIsPreviewedAndRingsOnACallAndNoneRingsNothing() {
        // Index 0 is the preview player and index 1 the call's ringtone, in the order they are
        // created.
        final List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        StandInDoorbell bell = StandInDoorbell.switchOn(UID1);
        store("Front door", UID1, "admin", "admin");
        MainActivity main = launch().get();

        // Default: shix (row 7) is marked; tapping dj (row 3) previews it once, leaving stops it.
        ActivityController<RingSetupActivity> ring = openFromSettings(main, R.id.btn_ring_set, RingSetupActivity.class);
        assertEquals(View.VISIBLE, ringRow(ring, 7).findViewById(R.id.choice).getVisibility());
        ringRow(ring, 3).performClick();
        assertEquals(1, players.size());
        assertEquals(R.raw.dj, shadowOf(players.get(0)).getSourceResId());
        assertTrue(players.get(0).isPlaying());
        // The preview plays once, without looping; destroying the screen moves its player to END.
        assertFalse(players.get(0).isLooping());
        ring.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

        // The choice is marked on the next visit and rings, looping, when the doorbell is pressed.
        ring = openFromSettings(main, R.id.btn_ring_set, RingSetupActivity.class);
        assertEquals(View.VISIBLE, ringRow(ring, 3).findViewById(R.id.choice).getVisibility());
        assertEquals(View.INVISIBLE, ringRow(ring, 7).findViewById(R.id.choice).getVisibility());
        ring.pause().stop().destroy();
        // Ringing creates a second player on the chosen dj tone, looping until the call ends.
        ActivityController<ICallActivity> call = ringBell(bell);
        assertEquals(2, players.size());
        assertEquals(R.raw.dj, shadowOf(players.get(1)).getSourceResId());
        assertTrue(players.get(1).isLooping());
        assertTrue(players.get(1).isPlaying());

        // The doorbell hangs up, which stops the ringing; with "None" the next call rings nothing.
        bell.endCall();
        pump(() -> call.get().isFinishing() && !BaseActivity.deviceInfoList.get(0).isCall);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
        ring = openFromSettings(main, R.id.btn_ring_set, RingSetupActivity.class);
        // Row 0 is "None": the next ring creates no player, so the count stays at 2.
        ringRow(ring, 0).performClick();
        ring.pause().stop().destroy();
        ringBell(bell);
        assertEquals(2, players.size());
    }

    @Test
    public void connectingDoorbellGetsThePushTokensAndRefusedOneNone() {
        StandInDoorbell bell = StandInDoorbell.switchOn(UID1);
        StandInDoorbell refused = StandInDoorbell.switchOn(UID2);
        store("Front door", UID1, "admin", "admin");
        // Stored with password "wrong", so its login is refused and neither token slot is filled.
        store("Back door", UID2, "admin", "wrong");
        launch();
        pump(() -> bell.getPushToken(1) != null && bell.getPushToken(3) != null);
        // Slot 1 must hold the XG token and slot 3 the JPush registration ID.
        assertEquals(XGPushConfig.getToken(app), bell.getPushToken(1));
        assertEquals(JPushInterface.getRegistrationID(app), bell.getPushToken(3));
        assertNull(refused.getPushToken(1));
        assertNull(refused.getPushToken(3));
    }

    @Test
    public void xgTextMessagePostsANotificationThatTheNextReplaces() {
        xgMessage("Front door", "Someone is at the door");
        xgMessage("Back door", "Motion detected");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        // Two messages leave one notification, carrying the second message's title and text.
        assertEquals(1, shown.size());
        assertEquals("Back door", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Motion detected", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void bluetoothReceiverSwitchesScoOffOnConnectingAndOnWhenScoAudioConnects() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // SCO starts on: a connecting headset turns it off, SCO connecting leaves it off, and SCO
        // connected turns it back on.
        audio.setBluetoothScoOn(true);
        bluetooth(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED,
                BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTING);
        assertFalse(audio.isBluetoothScoOn());
        bluetooth(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED,
                AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTING);
        assertFalse(audio.isBluetoothScoOn());
        bluetooth(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED,
                AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED);
        assertTrue(audio.isBluetoothScoOn());
        // A headset that disconnects leaves the routing alone.
        bluetooth(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED,
                BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED);
        assertTrue(audio.isBluetoothScoOn());
    }

    /** Taps the settings tab, then the button, and starts the screen it asks for. */
    private static <T extends Activity> ActivityController<T> openFromSettings(
            MainActivity main, int button, Class<T> screen) {
        // The settings tab is clicked each time, before the button that opens the screen.
        main.findViewById(R.id.tab_settings).performClick();
        main.findViewById(button).performClick();
        return startNextScreen(screen);
    }

    private static View ringRow(ActivityController<RingSetupActivity> ring, int row) {
        return rows(ring.get(), R.id.ring_list).get(row);
    }

    /** Delivers an XG text message as the push service broadcasts it. */
    private void xgMessage(String title, String content) {
        // Sent with the push service's action and the title and content extras; idling then runs
        // the receiver.
        app.sendBroadcast(new Intent("com.tencent.android.tpush.action.PUSH_MESSAGE")
                .putExtra("title", title).putExtra("content", content));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void bluetooth(String action, String extra, int state) {
        // The state goes in the given extra; idling runs the receiver before the caller asserts.
        app.sendBroadcast(new Intent(action).putExtra(extra, state));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
