/*
 * Drives the add-doorbell screens under Robolectric, with StandInDoorbell units switched on by
 * UID, and checks both the screens and the stored rows. The by-UID test feeds refused inputs one
 * after another into one AddBellActivity, then a good one, and finally relaunches to prove the
 * rows persist. The scan test hands a generated QR image to CaptureActivity and then runs the
 * LAN-search dialog. The LAN-list test adds a doorbell by tapping a row. pump waits until its
 * condition holds, and the stored and shown results are compared with expected lists.
 */
package com.mitaza.doorbell;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tutk.IOTC.StandInDoorbell;
import com.xys.libzxing.zxing.activity.CaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import static com.mitaza.doorbell.DeviceListTest.shown;
import static com.mitaza.doorbell.DeviceListTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Adding a doorbell: by hand with its refusals, UID by scan or LAN search, and the
 * LAN list.
 */
public class AddBellTest extends DoorbellTestBase {

    /** The add button of the list, then the way "by UID". */
    private static AddBellActivity openAddBell(MainActivity main) {
        main.findViewById(R.id.add_btn).performClick();
        AddDeviceWayActivity way = startNextScreen(AddDeviceWayActivity.class).get();
        way.findViewById(R.id.add_by_uid).performClick();
        return startNextScreen(AddBellActivity.class).get();
    }

    private static void fill(AddBellActivity add, String name, String uid, String acc, String pwd) {
        ((TextView) add.findViewById(R.id.edit_nik_name)).setText(name);
        ((TextView) add.findViewById(R.id.edit_bell_id)).setText(uid);
        ((TextView) add.findViewById(R.id.edit_user_name)).setText(acc);
        ((TextView) add.findViewById(R.id.edit_pw)).setText(pwd);
        // done submits the form; the tests expect either a dialog message or a finished screen.
        add.findViewById(R.id.done).performClick();
    }

    private static void refused(AddBellActivity add, String name, String uid, int message) {
        // The account and password are the valid ones, so only the name or UID decides each
        // refusal.
        fill(add, name, uid, "owner", "s3cret");
        assertEquals(text(message), dialogMessage());
        // Dismissed so the next refusal's dialog is the latest one; the screen must stay open for
        // further input.
        ShadowDialog.getLatestDialog().dismiss();
        assertFalse(add.isFinishing());
    }

    @Test
    public void addByHandRefusesBadInputAndKeepsAGoodDoorbell() {
        // UID1 is stored beforehand, so it counts as a duplicate.
        StandInDoorbell.switchOn(UID1).setUser(0, "owner", "s3cret");
        StandInDoorbell.switchOn(UID2).setUser(0, "owner", "s3cret");
        store("Front door", UID1, "owner", "s3cret");
        ActivityController<MainActivity> controller = launch();
        AddBellActivity add = openAddBell(controller.get());

        // In order, the refusals are an empty name, a blank UID, a UID one character short, one
        // four characters too long, and UID1 in lower case, which the duplicate check still
        // matches.
        refused(add, "", UID2, R.string.tips_camera_name);
        refused(add, "Back door", "  ", R.string.tips_dev_uid);
        refused(add, "Back door", UID2.substring(1), R.string.tips_dev_uid_character);
        refused(add, "Back door", UID2 + "XYZW", R.string.tips_dev_uid_character);
        refused(add, "Back door", UID1.toLowerCase(), R.string.tips_add_camera_duplicated);
        // None of the refusals wrote a row.
        assertEquals(Arrays.asList(UID1), stored("uid"));

        fill(add, "Back door", UID2, "owner", "s3cret");
        assertTrue(add.isFinishing());
        assertEquals(text(R.string.tips_add_camera_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(UID1, UID2), stored("uid"));
        // The connection completes in the background, so the test waits until the second device is
        // listed and online before reading the list.
        pump(() -> BaseActivity.deviceInfoList.size() == 2 && BaseActivity.deviceInfoList.get(1).Online);
        // Each shown row reads name|UID|connection status.
        List<String> expected = Arrays.asList(
                "Front door|" + UID1 + "|" + text(R.string.connstus_connected),
                "Back door|" + UID2 + "|" + text(R.string.connstus_connected));
        assertEquals(expected, shown(controller.get()));

        // A restart (a new process: empty lists) loads both from the database.
        controller.pause().stop().destroy();
        // Disconnecting and clearing the static lists mimics a new process, so the relaunch can
        // get the devices only from the database.
        for (com.tutk.IOTC.Camera camera : BaseActivity.cameraList) {
            camera.disconnect();
        }
        BaseActivity.deviceInfoList.clear();
        BaseActivity.cameraList.clear();
        assertEquals(expected, shown(launch().get()));
    }

    @Test
    public void scanAndLanSearchFillTheUid() throws Exception {
        StandInDoorbell.switchOn(UID1).setIp("127.0.0.61");
        AddBellActivity add = openAddBell(launch().get());

        // The scanner's camera sees a QR code of UID2.
        BitMatrix code = new QRCodeWriter().encode(UID2, BarcodeFormat.QR_CODE, 240, 240);
        // Each module of the 240 x 240 code becomes a black or white pixel, giving an image the
        // decoder can read.
        BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) {
                image.setRGB(x, y, code.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        File png = File.createTempFile("uid", ".png");
        ImageIO.write(image, "png", png);
        // The system property points the capture activity at the PNG.
        System.setProperty(CaptureActivity.CAMERA_IMAGE_PROPERTY, png.getPath());
        try {
            add.findViewById(R.id.scanID).performClick();
            ShadowActivity.IntentForResult scan = shadowOf(add).getNextStartedActivityForResult();
            assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
            // Building the activity from the sent intent runs the scan, which must end with
            // RESULT_OK.
            CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
            assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
            // The scanner's result intent is delivered back to the add screen as its activity
            // result.
            shadowOf(add).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
            assertEquals(UID2, text(add, R.id.edit_bell_id));
            // A cancelled scan leaves the field as it is.
            shadowOf(add).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
            assertEquals(UID2, text(add, R.id.edit_bell_id));
        } finally {
            // Cleared in finally so that a failed assertion leaves neither the property nor the
            // temp file behind for later tests.
            System.clearProperty(CaptureActivity.CAMERA_IMAGE_PROPERTY);
            png.delete();
        }

        // The LAN-search dialog lists UID1 with its IP; picking it fills the field.
        // the search runs in the background while the spinner shows
        add.findViewById(R.id.btn_searchCamera).performClick();
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner instanceof ProgressDialog && spinner.isShowing());
        // Waits for a newer dialog to replace the spinner, which must then be closed.
        pump(() -> ShadowDialog.getLatestDialog() != spinner);
        assertFalse(spinner.isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView found = (ListView) dialog.findViewById(R.id.lstSearchResult);
        // Only UID1 was switched on, so there is exactly one result row.
        assertEquals(1, found.getAdapter().getCount());
        View row = found.getAdapter().getView(0, null, found);
        assertEquals(UID1 + " 127.0.0.61", text(row, R.id.uid) + " " + text(row, R.id.ip));
        // Picking the row fills the UID field and closes the dialog.
        found.performItemClick(row, 0, 0);
        assertEquals(UID1, text(add, R.id.edit_bell_id));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void lanListAddsDoorbellWithDefaultsAndRefusesDuplicate() {
        StandInDoorbell.switchOn(UID1).setIp("127.0.0.61").setUser(0, "owner", "s3cret");
        StandInDoorbell.switchOn(UID2).setIp("127.0.0.62");
        // UID1 is stored first, so tapping its LAN row must be refused as a duplicate.
        store("Front door", UID1, "owner", "s3cret");
        MainActivity main = launch().get();
        main.findViewById(R.id.add_btn).performClick();
        AddDeviceWayActivity way = startNextScreen(AddDeviceWayActivity.class).get();
        way.findViewById(R.id.add_by_lan).performClick();
        LanOnlineBellActivity lan = startNextScreen(LanOnlineBellActivity.class).get();
        // Waits for both LAN rows, which appear with UID1 first.
        pump(() -> rows(lan, R.id.lan_list).size() == 2);

        List<View> rows = rows(lan, R.id.lan_list);
        assertEquals(UID1 + " 127.0.0.61", text(rows.get(0), R.id.wifi_SSID) + " " + text(rows.get(0), R.id.wifi_ip));
        assertEquals(UID2 + " 127.0.0.62", text(rows.get(1), R.id.wifi_SSID) + " " + text(rows.get(1), R.id.wifi_ip));

        rows.get(0).performClick();
        assertEquals(text(R.string.tips_add_camera_duplicated), dialogMessage());
        assertFalse(lan.isFinishing());
        assertEquals(Arrays.asList(UID1), stored("uid"));

        rows.get(1).performClick();
        assertTrue(lan.isFinishing());
        // The LAN add stores the default name Doorbell, with admin as both account and password.
        assertEquals(Arrays.asList("Front door", "Doorbell"), stored("name"));
        assertEquals(Arrays.asList("owner", "admin"), stored("acc"));
        assertEquals(Arrays.asList("s3cret", "admin"), stored("pwd"));
        // After adding, the LAN screen starts MainActivity again.
        Intent back = shadowOf(lan).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        pump(() -> BaseActivity.deviceInfoList.size() == 2 && BaseActivity.deviceInfoList.get(1).Online);
        assertEquals("Doorbell|" + UID2 + "|" + text(R.string.connstus_connected), shown(main).get(1));
    }
}
