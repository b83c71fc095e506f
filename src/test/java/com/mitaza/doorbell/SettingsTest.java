package com.mitaza.doorbell;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.mitaza.doorbell.bean.DeviceInfo;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.StandInDoorbell;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The gear on a connected row opens SetActivity, whose buttons open each settings screen;
 * each screen reads the doorbell, shows it, saves and shows the doorbell's answer. Then the rules
 * and error paths of those screens (white-list and lock-password rules, refusals, a missing answer).
 */
public class SettingsTest extends DoorbellTestBase {
    /**
     * The array is indexed by digit value, so DIGITS[7] is the button for 7; keypad() maps each
     * character with c - '0'.
     */
    private static final int[] DIGITS = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four,
            R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine};

    private StandInDoorbell bell;
    /**
     * The device-list row's copy of the doorbell; the tests watch its Online flag and userInfos.
     */
    private DeviceInfo dev;
    /**
     * The SetActivity opened by the gear, which open() taps labelled buttons on.
     */
    private SetActivity set;

    @Before
    public void openSettings() {
        // The stored credentials match user 0 on the doorbell, so the main screen can connect with
        // them.
        bell = StandInDoorbell.switchOn(UID1).setUser(0, "owner", "s3cret7");
        store("Front door", UID1, "owner", "s3cret7");
        MainActivity main = launch().get();
        dev = BaseActivity.deviceInfoList.get(0);
        // Waiting until user 0 arrives on the row ensures the connection is up before the gear is
        // tapped.
        pump(() -> dev.userInfos[0] != null);
        rows(main, R.id.list_item).get(0).findViewById(R.id.dell_set).performClick();
        set = startNextScreen(SetActivity.class).get();
    }

    @Test
    public void systemScreenReadsSavesRebootsAndResets() {
        SystemSetActivity screen = open(R.string.system_set, SystemSetActivity.class);
        View restart = screen.findViewById(R.id.restart_bell);
        // The restart button becomes enabled only after the reading; missingAnswerTimesOut shows
        // it stays disabled when no answer comes.
        pump(restart::isEnabled);
        assertTrue(((RadioButton) screen.findViewById(R.id.voice_prompt_open)).isChecked());
        assertEquals(110, ((Spinner) screen.findViewById(R.id.monitor_length_spinner)).getSelectedItemPosition());

        // voice prompt off; the times go back as read
        screen.findViewById(R.id.voice_prompt_close).performClick();
        save(screen, R.string.tips_set_seccuss);
        byte[] system = bell.getSetting(1);
        // The int at offset 0 follows the voice-prompt switch: 0 after choosing close here, and 1
        // again after the factory reset below.
        assertEquals(0, Packet.byteArrayToInt_Little(system, 0));
        assertEquals(120, Packet.byteArrayToInt_Little(system, 8));
        assertEquals(120, Packet.byteArrayToInt_Little(system, 12));
        assertEquals(30, Packet.byteArrayToInt_Little(system, 16));

        // Clearing toasts makes awaitToast wait for the reboot's own success toast and not find
        // the save's.
        ShadowToast.reset();
        restart.performClick();
        // The restart asks for confirmation first; confirm() taps the positive button of the
        // newest AlertDialog.
        confirm();
        awaitToast(R.string.tips_set_seccuss);
        assertEquals(1, bell.getRebootCount());

        ShadowToast.reset();
        screen.findViewById(R.id.factory_reset).performClick();
        confirm();
        awaitToast(R.string.tips_set_seccuss);
        assertEquals(1, Packet.byteArrayToInt_Little(bell.getSetting(1), 0));
        // The factory reset also renames user 0 from "owner" to "admin".
        assertEquals("admin", bell.getUserName(0));
    }

    @Test
    public void whiteListScreenSavesUserAndReconnects() {
        WhiteListSetActivity screen = open(R.string.white_list_set, WhiteListSetActivity.class);
        TextView admin = (TextView) screen.findViewById(R.id.admin);
        pump(() -> "owner".equals(admin.getText().toString()));

        // User 1 is given a name and a matching password pair through the user1_layout editor,
        // followed by a save.
        editUser(screen, R.id.user1_layout, "guest", "guest123", "guest123");
        save(screen, R.string.tips_set_seccuss);
        assertEquals("guest", bell.getUserName(1));
        assertEquals("guest123", bell.getUserPassword(1));
        // User 0 keeps its name, so only the edited slot changed.
        assertEquals("owner", bell.getUserName(0));
        // the reconnect asks the users again, so the row's copy learns the new user
        pump(() -> dev.Online && dev.userInfos[1] != null && "guest".equals(dev.userInfos[1].name));
    }

    @Test
    public void voiceScreenSavesVolumes() {
        VoiceSetActivity screen = open(R.string.voice_set, VoiceSetActivity.class);
        SeekBar input = (SeekBar) screen.findViewById(R.id.sb_input_volume);
        pump(input::isEnabled);
        // Both volumes read as 50, one on the input seek bar and one as the output's text.
        assertEquals(50, input.getProgress());
        assertEquals("50", text(screen, R.id.tx_output_volume));

        input.setProgress(70);
        save(screen, R.string.tips_set_seccuss);
        byte[] audio = bell.getSetting(12);
        // Setting 12 holds the volumes as little-endian shorts: input at 244 is now 70, and output
        // at 246 keeps its 50.
        assertEquals(70, Packet.byteArrayToShort_Little(audio, 244));
        assertEquals(50, Packet.byteArrayToShort_Little(audio, 246));
    }

    @Test
    public void alarmScreenSavesSwitches() {
        AlarmSetActivity screen = open(R.string.alarm_set, AlarmSetActivity.class);
        RadioButton motionOff = (RadioButton) screen.findViewById(R.id.alarm_stutas_close);
        pump(motionOff::isEnabled);
        assertTrue(((RadioButton) screen.findViewById(R.id.alarm_stutas_open)).isChecked());
        assertTrue(((RadioButton) screen.findViewById(R.id.alarm_io_close)).isChecked());

        motionOff.performClick();
        screen.findViewById(R.id.alarm_io_open).performClick();
        save(screen, R.string.tips_set_seccuss);
        // A successful save closes this screen.
        assertTrue(screen.isFinishing());
        assertEquals(0, Packet.byteArrayToInt_Little(bell.getSetting(4), 0));
        assertEquals(1, Packet.byteArrayToInt_Little(bell.getSetting(4), 8));
        assertFalse(bell.raiseAlarm(StandInDoorbell.ALARM_MOTION));
        assertTrue(bell.raiseAlarm(StandInDoorbell.ALARM_IO));
    }

    @Test
    public void lockScreenSavesDelayUnlockAndKeypadPassword() {
        LockCtrSetActivity screen = open(R.string.lock_set, LockCtrSetActivity.class);
        View pwdSet = screen.findViewById(R.id.pwd_set);
        pump(pwdSet::isEnabled);
        Spinner delay = (Spinner) screen.findViewById(R.id.lock_ctr_daly_time);
        // The stored delay is the spinner position plus one: position 9 is saved as 10 below, and
        // position 2 is saved as 3.
        assertEquals(4, delay.getSelectedItemPosition());
        assertTrue(((RadioButton) screen.findViewById(R.id.monitor_unlock_open)).isChecked());

        delay.setSelection(9);
        screen.findViewById(R.id.monitor_unlock_close).performClick();
        pwdSet.performClick();
        // pwd_set opens the keypad dialog, which is the newest dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        keypad(dialog, R.id.old_pwd, "123456");
        keypad(dialog, R.id.new_pwd, "654321");
        keypad(dialog, R.id.confirm_pwd, "654321");
        dialog.findViewById(R.id.confirm).performClick();
        // A valid entry closes the dialog; the new password shows up on the doorbell after the
        // save that follows.
        assertFalse(dialog.isShowing());
        save(screen, R.string.tips_set_seccuss);
        byte[] lock = bell.getSetting(5);
        assertEquals(10, Packet.byteArrayToInt_Little(lock, 4));
        assertEquals(0, Packet.byteArrayToInt_Little(lock, 8));
        // The old password typed, 123456, is the doorbell's lock password before the change, as
        // the refusal test shows.
        assertEquals("654321", bell.getLockPassword());

        // a second save on the same screen sends no stale keypad password
        delay.setSelection(2);
        save(screen, R.string.tips_set_seccuss);
        assertEquals(3, Packet.byteArrayToInt_Little(bell.getSetting(5), 4));
        // The password stays 654321 after the second save that changed only the delay.
        assertEquals("654321", bell.getLockPassword());
    }

    @Test
    public void wifiScreenShowsListsJoinsAndAdds() {
        WifiSetActivity screen = open(R.string.wifi_set, WifiSetActivity.class);
        View manage = screen.findViewById(R.id.manager_wifi);
        pump(manage::isEnabled);
        // The screen shows the doorbell's current network and its security.
        assertEquals("HomeNet", text(screen, R.id.wifi_name));
        assertEquals("WPA2 AES", text(screen, R.id.wifi_safe));

        RecyclerView list = (RecyclerView) screen.findViewById(R.id.wifi_list);
        manage.performClick();
        // manager_wifi loads the scanned networks, and pump waits for all three rows.
        pump(() -> list.getAdapter().getItemCount() == 3);
        joinListed(list, 1, "neighbour1");
        awaitToast(R.string.tips_set_seccuss);
        assertEquals("Neighbour", bell.getWifiSsid());

        ShadowToast.reset();
        screen.findViewById(R.id.add_wifi).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.wifi_ssid)).setText("Office");
        // WEP takes a key: its row shows
        ((Spinner) add.findViewById(R.id.security_type)).setSelection(1);
        // Idling lets the spinner's selection listener run before the password row's visibility is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, add.findViewById(R.id.pwd_layout).getVisibility());
        ((AlertDialog) add).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitToast(R.string.tips_set_seccuss);
        // The positive button sends the new network, and the doorbell's SSID becomes "Office".
        assertEquals("Office", bell.getWifiSsid());
    }

    @Test
    public void pushScreenSavesSwitches() {
        PushSetActvity screen = open(R.string.push_set, PushSetActvity.class);
        CheckBox pushB = (CheckBox) screen.findViewById(R.id.pushB);
        // pushB being checked marks the end of the reading, because both switches are read as on.
        pump(pushB::isChecked);
        assertTrue(((CheckBox) screen.findViewById(R.id.pushA)).isChecked());

        pushB.performClick();
        save(screen, R.string.tips_set_seccuss);
        assertTrue(screen.isFinishing());
        byte[] push = bell.getSetting(7);
        assertEquals(1, Packet.byteArrayToInt_Little(push, 0));
        // Setting 7 stores pushA at offset 0 and pushB at offset 4; unticking pushB writes 0 only
        // there.
        assertEquals(0, Packet.byteArrayToInt_Little(push, 4));
    }

    @Test
    public void sdScreenShowsSizesAndFormats() {
        // One call record and one alarm record are added so that formatting has logs to clear.
        bell.addCallRecord(2024, 5, 1, 10, 0, 0, "", 0);
        bell.addAlarmRecord(2024, 5, 1, 11, 0, 0, StandInDoorbell.ALARM_MOTION);
        SDInfoActivity screen = open(R.string.tv_sd_info, SDInfoActivity.class);
        TextView used = (TextView) screen.findViewById(R.id.tv_sd_use);
        pump(() -> used.getText().length() > 0);
        assertEquals("7.28G", text(screen, R.id.tv_sd_total));
        assertEquals("384.0KB", used.getText().toString());

        // The progress dialog is captured before formatting so the test can check that it is
        // dismissed when the format ends.
        Dialog progress = ShadowDialog.getLatestDialog();
        clickText(screen, R.string.format_sd);
        // The format finishes when the used size reads 0.0KB, and both logs are then empty.
        pump(() -> "0.0KB".equals(used.getText().toString()));
        assertFalse(progress.isShowing());
        assertEquals(0, bell.getCallLogCount());
        assertEquals(0, bell.getAlarmLogCount());
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    public void whiteListNameAndPasswordRules() {
        WhiteListSetActivity screen = open(R.string.white_list_set, WhiteListSetActivity.class);
        TextView admin = (TextView) screen.findViewById(R.id.admin);
        pump(() -> "owner".equals(admin.getText().toString()));

        // Each editUser call is refused with its own toast: a name of spaces counts as empty, user
        // 0's name "owner" is taken, five characters are too short, and the two passwords must
        // match.
        editUser(screen, R.id.user1_layout, "  ", "guest123", "guest123");
        assertEquals(text(R.string.name_no_null), ShadowToast.getTextOfLatestToast());
        editUser(screen, R.id.user1_layout, "owner", "guest123", "guest123");
        assertEquals(text(R.string.name_used), ShadowToast.getTextOfLatestToast());
        editUser(screen, R.id.user1_layout, "guest", "gst12", "gst12");
        assertEquals(text(R.string.input_six_pwd), ShadowToast.getTextOfLatestToast());
        editUser(screen, R.id.user1_layout, "guest", "guest123", "guest124");
        assertEquals(text(R.string.new_pwd_diffrent), ShadowToast.getTextOfLatestToast());

        // none of the refused entries is saved
        save(screen, R.string.tips_set_seccuss);
        // User 1's name is still empty and user 0 is unchanged, so no refused entry reached the
        // doorbell on save.
        assertEquals("", bell.getUserName(1));
        assertEquals("owner", bell.getUserName(0));
        assertEquals("s3cret7", bell.getUserPassword(0));
    }

    @Test
    public void lockPasswordMustBeSixDigitsAndRefusalShowsFailure() {
        LockCtrSetActivity screen = open(R.string.lock_set, LockCtrSetActivity.class);
        View pwdSet = screen.findViewById(R.id.pwd_set);
        pump(pwdSet::isEnabled);
        pwdSet.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText old = (EditText) dialog.findViewById(R.id.old_pwd);

        keypad(dialog, R.id.old_pwd, "1111119");
        // The old-password field takes at most six digits, so the seventh digit, 9, is dropped.
        assertEquals("111111", old.getText().toString());
        keypad(dialog, R.id.new_pwd, "65432");
        keypad(dialog, R.id.confirm_pwd, "65432");
        dialog.findViewById(R.id.confirm).performClick();
        assertEquals(text(R.string.input_six_pwd), ShadowToast.getTextOfLatestToast());
        // The five-digit passwords are refused and the dialog stays open.
        assertTrue(dialog.isShowing());

        // Typing 1 after 65432 makes new_pwd read 654321; reset is then tapped with confirm_pwd
        // focused, and 654320 typed into it, so the two fields differ.
        keypad(dialog, R.id.new_pwd, "1");
        keypad(dialog, R.id.confirm_pwd, "");
        dialog.findViewById(R.id.reset).performClick();
        keypad(dialog, R.id.confirm_pwd, "654320");
        dialog.findViewById(R.id.confirm).performClick();
        assertEquals(text(R.string.new_pwd_diffrent), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // six digits each, but the old password is wrong: the doorbell refuses
        dialog.findViewById(R.id.backsapce).performClick();
        keypad(dialog, R.id.confirm_pwd, "1");
        dialog.findViewById(R.id.confirm).performClick();
        assertFalse(dialog.isShowing());
        // The old password 111111 does not match, so the save gets the failure toast and the lock
        // password stays 123456.
        save(screen, R.string.tips_set_fail);
        assertEquals("123456", bell.getLockPassword());
    }

    @Test
    public void wifiRefusedJoinAndEmptySsid() {
        WifiSetActivity screen = open(R.string.wifi_set, WifiSetActivity.class);
        View manage = screen.findViewById(R.id.manager_wifi);
        pump(manage::isEnabled);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.wifi_list);
        manage.performClick();
        pump(() -> list.getAdapter().getItemCount() == 3);

        joinListed(list, 1, "wrongpass");
        // A wrong password gets the failure toast and the doorbell stays on HomeNet.
        awaitToast(R.string.tips_set_fail);
        assertEquals("HomeNet", bell.getWifiSsid());

        screen.findViewById(R.id.add_wifi).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((AlertDialog) add).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(text(R.string.param_not_null), ShadowToast.getTextOfLatestToast());
        assertEquals("HomeNet", bell.getWifiSsid());
    }

    @Test
    public void missingAnswerTimesOut() {
        StandInDoorbell.switchOff(UID1);
        // The test waits until the row is offline, so the screen opens with no connection to
        // answer its read.
        pump(() -> !dev.Online);
        SystemSetActivity screen = open(R.string.system_set, SystemSetActivity.class);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Even after pending work has had a chance to run, the progress dialog is still showing
        // while the answer is missing.
        pump(() -> true);
        assertTrue(progress.isShowing());

        // Advancing the main looper's clock by ten seconds passes the wait, which closes the
        // progress dialog and leaves the controls disabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(progress.isShowing());
        assertFalse(screen.findViewById(R.id.restart_bell).isEnabled());
        assertFalse(screen.findViewById(R.id.voice_prompt_open).isEnabled());
    }

    // ---------------------------------------------------------------- helpers

    /** Taps the SetActivity button with this label and starts the screen it opens. */
    private <T extends Activity> T open(int label, Class<T> screen) {
        // clickText taps the SetActivity button, and startNextScreen builds the activity that the
        // tap started.
        clickText(set, label);
        return startNextScreen(screen).get();
    }

    private static void clickText(Activity activity, int label) {
        ArrayList<View> found = new ArrayList<>();
        // The label must match exactly one view in the window, which guards against tapping the
        // wrong button.
        activity.getWindow().getDecorView().findViewsWithText(found, text(label), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        found.get(0).performClick();
    }

    /**
     * Taps the positive button of the newest dialog, which must be an AlertDialog.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Types digits on the lock dialog's keypad into the field, which gets the focus first. */
    private static void keypad(Dialog dialog, int field, String digits) {
        // requestFocus must succeed, because the keypad buttons write into whichever field holds
        // the focus.
        assertTrue(dialog.findViewById(field).requestFocus());
        for (char c : digits.toCharArray()) {
            // Only digits 0 to 9 are valid here, since any other character would index outside
            // DIGITS.
            dialog.findViewById(DIGITS[c - '0']).performClick();
        }
    }

    /** Taps a row of the Wi-Fi list and joins it with this password. */
    private static void joinListed(RecyclerView list, int row, String password) {
        List<View> rows = rows(list);
        // Toasts are cleared before the tap, so the caller's awaitToast sees only this join's
        // result.
        ShadowToast.reset();
        rows.get(row).performClick();
        // The row tap opens the password dialog as the newest dialog, and its positive button
        // sends the join.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtWiFiPassword)).setText(password);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
