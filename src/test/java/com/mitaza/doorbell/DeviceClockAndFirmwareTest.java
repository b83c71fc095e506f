package com.mitaza.doorbell;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.mitaza.doorbell.weight.NumberProgressBar;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.StandInDoorbell;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Device clock and firmware upgrade, opened from the settings screen of a doorbell. */
public class DeviceClockAndFirmwareTest extends DoorbellTestBase {
    /** Its own UID and firmware address: storage and ports are shared with other test runs. */
    private static final String UID = "T2CLOCKANDFIRMWARE11";
    private static final String IP = "127.0.0.173";
    private StandInDoorbell bell;
    private SetActivity settings;

    @Before
    public void startApp() {
        bell = StandInDoorbell.switchOn(UID).setUser(0, "owner", "s3cret").setIp(IP);
        store("Front door", UID, "owner", "s3cret");
        MainActivity main = launch().get();
        pump(() -> BaseActivity.deviceInfoList.get(0).userInfos[0] != null);
        // the gear of the row, as the user opens the settings
        rows(main, R.id.list_item).get(0).findViewById(R.id.dell_set).performClick();
        settings = startNextScreen(SetActivity.class).get();
    }

    /** Taps the settings button with this text and starts the screen it opens. */
    private <T extends Activity> ActivityController<T> open(int textId, Class<T> type) {
        clickButton(settings, textId);
        return startNextScreen(type);
    }

    // ---------------------------------------------------------------- device clock

    private DeviceClockSetActivity openClock() {
        DeviceClockSetActivity clock = open(R.string.device_clock_set, DeviceClockSetActivity.class).get();
        pump(() -> text(clock, R.id.clock_device_time).length() > 0);
        return clock;
    }

    @Test
    public void clockReadsAndSavesTheDoorbellsTime() {
        DeviceClockSetActivity clock = openClock();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("0", text(clock, R.id.clock_time_zone));
        assertEquals("pool.ntp.org", text(clock, R.id.clock_ntp_server));
        assertEquals("123", text(clock, R.id.clock_ntp_port));
        assertTrue(((CheckBox) clock.findViewById(R.id.clock_ntp_enable)).isChecked());
        assertFalse(clock.findViewById(R.id.clock_device_time).isEnabled());
        assertTrue(text(clock, R.id.clock_device_time)
                .startsWith(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));

        ((CheckBox) clock.findViewById(R.id.clock_ntp_enable)).setChecked(false);
        assertTrue(clock.findViewById(R.id.clock_device_time).isEnabled());
        ((EditText) clock.findViewById(R.id.clock_time_zone)).setText("8");
        ((EditText) clock.findViewById(R.id.clock_ntp_server)).setText("time.example.org");
        ((EditText) clock.findViewById(R.id.clock_device_time)).setText("2021-03-04 05:06:07");
        clock.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        pump(clock::isFinishing);
        assertEquals(text(R.string.tips_set_seccuss), toast());
        byte[] saved = bell.getSetting(6);
        assertEquals(8, Packet.byteArrayToInt_Little(saved, 0));
        assertEquals(0, Packet.byteArrayToInt_Little(saved, 4));

        // the doorbell now runs on the time that was set
        DeviceClockSetActivity again = openClock();
        assertEquals("time.example.org", text(again, R.id.clock_ntp_server));
        assertFalse(((CheckBox) again.findViewById(R.id.clock_ntp_enable)).isChecked());
        assertTrue(text(again, R.id.clock_device_time).startsWith("2021-03-04 05:0"));
    }

    @Test
    public void clockRefusesABadTimeAndGivesUpWithoutAnAnswer() {
        DeviceClockSetActivity clock = openClock();
        ((CheckBox) clock.findViewById(R.id.clock_ntp_enable)).setChecked(false);
        ((EditText) clock.findViewById(R.id.clock_device_time)).setText("yesterday");
        clock.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        assertEquals(text(R.string.tips_time_format), toast());
        assertEquals(1, Packet.byteArrayToInt_Little(bell.getSetting(6), 4));

        // the doorbell goes away: the read times out after 10 s and nothing can be saved
        StandInDoorbell.switchOff(UID);
        pump(() -> !BaseActivity.deviceInfoList.get(0).Online);
        DeviceClockSetActivity silent = open(R.string.device_clock_set, DeviceClockSetActivity.class).get();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(progress.isShowing());
        silent.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        assertFalse(silent.isFinishing());
        assertEquals("", text(silent, R.id.clock_device_time));
    }

    // ---------------------------------------------------------------- firmware upgrade

    /** Opens the upgrade screen and waits for the version (816/817) and the LAN search. */
    private FirmwareUpgradleActivity openFirmware() throws Exception {
        ShadowToast.reset();
        FirmwareUpgradleActivity upgrade = open(R.string.firmware_upgrade, FirmwareUpgradleActivity.class).get();
        pump(() -> text(upgrade, R.id.et_cur_ver).length() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(upgrade.findViewById(R.id.btn_up).isEnabled());
        // the search result has no mark on the screen: wait for the field it fills
        Field ip = FirmwareUpgradleActivity.class.getDeclaredField("ip");
        ip.setAccessible(true);
        pump(() -> {
            try {
                return ip.get(upgrade) != null || text(R.string.tips_ip_null).equals(toast());
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        return upgrade;
    }

    /** Taps upgrade and confirms; returns the confirm dialog. */
    private static Dialog confirm(FirmwareUpgradleActivity upgrade) {
        upgrade.findViewById(R.id.btn_up).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        return dialog;
    }

    @Test
    public void firmwareUploadsNewerVersionWithProgress() throws Exception {
        // versions compare part by part as numbers: 100 comes before 139
        bell.setFirmwareVersion("3.2.79.100");
        FirmwareUpgradleActivity upgrade = openFirmware();
        assertEquals(UID, text(upgrade, R.id.et_id));
        assertEquals("3.2.79.100", text(upgrade, R.id.et_cur_ver));
        assertEquals("3.2.79.139", text(upgrade, R.id.et_up_ver));
        Dialog confirmDialog = confirm(upgrade);
        pump(() -> ShadowDialog.getLatestDialog() != confirmDialog);
        Dialog progress = ShadowDialog.getLatestDialog();
        NumberProgressBar upload = (NumberProgressBar) progress.findViewById(R.id.load_progress);
        NumberProgressBar install = (NumberProgressBar) progress.findViewById(R.id.update_progress);
        pump(() -> install.getProgress() == 100);
        assertEquals(100, upload.getProgress());
        assertEquals("100%", upload.getProgressText());
        assertEquals("100", ((TextView) progress.findViewById(R.id.upload_progress_value)).getText().toString());
        // the doorbell takes the version of the file once it has installed it
        pump(() -> "3.2.79.139".equals(bell.getFirmwareVersion()));
        try (InputStream in = upgrade.getAssets().open("fx_kn_3.2.79.139.uot")) {
            assertEquals(in.available(), bell.getReceivedFirmwareBytes());
        }
    }

    /** A doorbell with the file's version or a newer one (by number: 200 after 139) is refused. */
    @Test
    public void firmwareRefusesSameOrOlderVersionUnfoundDoorbellAndWrongPassword() throws Exception {
        bell.setFirmwareVersion("3.2.79.139");
        confirm(openFirmware());
        assertEquals(text(R.string.tips_version_same), toast());

        bell.setFirmwareVersion("3.2.79.200");
        confirm(openFirmware());
        assertEquals(text(R.string.tips_version_old_to_up), toast());

        bell.setFirmwareVersion("3.2.79.20").setOnLan(false);
        FirmwareUpgradleActivity hidden = openFirmware();
        assertEquals(text(R.string.tips_ip_null), toast());
        ShadowToast.reset();
        confirm(hidden);
        assertEquals(text(R.string.tips_ip_null), toast());

        // the first user's password changed on the doorbell since the app logged on
        bell.setOnLan(true).setUser(0, "owner", "changed");
        confirm(openFirmware());
        awaitToast(R.string.tips_netcli_msg_userpwd_err);
        assertEquals("3.2.79.20", bell.getFirmwareVersion());
        assertEquals(0, bell.getReceivedFirmwareBytes());

        // left before its LAN search has even started: the screen still closes
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        open(R.string.firmware_upgrade, FirmwareUpgradleActivity.class).pause().stop().destroy();
    }
}
