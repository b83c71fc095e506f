package com.mitaza.doorbell;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.mitaza.doorbell.bean.DeviceInfo;
import com.mitaza.doorbell.db.DatabaseManager;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.StandInDoorbell;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device list: start, refresh and reconnect, edit, delete, safety prompt.
 */
public class DeviceListTest extends DoorbellTestBase {
    /**
     * Never switched on in any test here, so a row stored with this UID can never connect and is
     * expected to show as an unknown device.
     */
    static final String UID3 = "CCCCCCCCCCCCCCCCCCC3";

    /** What the device list shows: "name|UID|status" per row. */
    static List<String> shown(MainActivity main) {
        List<String> shown = new ArrayList<>();
        // rows measures and lays the list out at 1080 by 1920 so the adapter binds its rows; a row
        // that would fall below that height is not returned.
        for (View row : rows(main, R.id.list_item)) {
            shown.add(text(row, R.id.devname) + "|" + text(row, R.id.uid) + "|" + text(row, R.id.devstatus));
        }
        return shown;
    }

    /**
     * field picks the column: "name", "acc" or "pwd", and any other string, such as "uid", gives
     * the UID. A new DatabaseManager is built on each call, so a pump condition that calls this
     * sees each change as it lands.
     */
    static List<String> stored(String field) {
        List<String> values = new ArrayList<>();
        for (DeviceInfo d : new DatabaseManager(RuntimeEnvironment.getApplication()).getDeviceList()) {
            values.add("name".equals(field) ? d.NickName : "acc".equals(field) ? d.View_Account
                    : "pwd".equals(field) ? d.View_Password : d.UID);
        }
        return values;
    }

    @Test
    public void startShowsSavedDoorbellsWithTheirStatus() {
        // No user is set on UID1, yet it is stored as admin/admin and expected to connect; UID2's
        // owner password does not match the stored "wrong", so that row expects the wrong-password
        // status.
        StandInDoorbell.switchOn(UID1);
        StandInDoorbell.switchOn(UID2).setUser(0, "owner", "s3cret");
        store("Front door", UID1, "admin", "admin");
        store("Back door", UID2, "owner", "wrong");
        store("Garage", UID3, "admin", "admin");
        MainActivity main = launch().get();

        assertEquals(Arrays.asList(
                "Front door|" + UID1 + "|" + text(R.string.connstus_connected),
                "Back door|" + UID2 + "|" + text(R.string.connstus_wrong_password),
                "Garage|" + UID3 + "|" + text(R.string.connstus_unknown_device)), shown(main));
        // The camera list must stay in step with the device list, index by index, matched on UUID.
        for (int i = 0; i < 3; i++) {
            assertEquals(BaseActivity.deviceInfoList.get(i).UUID, BaseActivity.cameraList.get(i).getUUID());
        }
        // A single session on UID1 shows that launching the app logs on to each reachable doorbell
        // once.
        assertEquals(1, StandInDoorbell.get(UID1).getSessionCount());
    }

    @Test
    public void refreshReconnectsAllAndTappingAnOfflineRowReconnectsIt() {
        StandInDoorbell.switchOn(UID2).setUser(0, "owner", "s3cret");
        store("Front door", UID1, "owner", "s3cret");
        store("Back door", UID2, "owner", "wrong");
        MainActivity main = launch().get();
        assertEquals(Arrays.asList(
                "Front door|" + UID1 + "|" + text(R.string.connstus_unknown_device),
                "Back door|" + UID2 + "|" + text(R.string.connstus_wrong_password)), shown(main));

        // Both doorbells can be reached now; one press of refresh brings both on line.
        StandInDoorbell.switchOn(UID1).setUser(0, "owner", "s3cret");
        // Setting the doorbell's password to the stored "wrong" is what lets the refresh log on to
        // the second row.
        StandInDoorbell.get(UID2).setUser(0, "owner", "wrong");
        main.findViewById(R.id.btnRefresh).performClick();
        // Refresh connects in the background, so the rows are read only once every device reports
        // online.
        pump(() -> BaseActivity.deviceInfoList.stream().allMatch(d -> d.Online));
        assertEquals(Arrays.asList(
                "Front door|" + UID1 + "|" + text(R.string.connstus_connected),
                "Back door|" + UID2 + "|" + text(R.string.connstus_connected)), shown(main));

        // The first one goes off line; when it is back, tapping its row reconnects it.
        StandInDoorbell.switchOff(UID1);
        pump(() -> !BaseActivity.deviceInfoList.get(0).Online);
        assertEquals("Front door|" + UID1 + "|" + text(R.string.connstus_disconnect), shown(main).get(0));
        StandInDoorbell.switchOn(UID1).setUser(0, "owner", "s3cret");
        // The row is offline, so tapping it reconnects instead of opening the live view, as the
        // assertion below checks.
        rows(main, R.id.list_item).get(0).findViewById(R.id.layout).performClick();
        pump(() -> BaseActivity.deviceInfoList.get(0).Online);
        assertEquals("Front door|" + UID1 + "|" + text(R.string.connstus_connected), shown(main).get(0));
        assertNull("no live view for an offline row", shadowOf(main).getNextStartedActivity());
    }

    /** Edit mode from the list's menu, then a row tap opens the add screen in edit mode. */
    private AddBellActivity editRow(MainActivity main, int index) {
        // The row tap opens the add screen only while edit mode is on; callers select action_edit
        // first.
        rows(main, R.id.list_item).get(index).findViewById(R.id.layout).performClick();
        return startNextScreen(AddBellActivity.class).get();
    }

    /**
     * This overload takes a field and value and differs in arity from the base class's
     * save(Activity, int), which the white-list step below uses. The done button must finish the
     * screen at once.
     */
    private static void save(AddBellActivity edit, int field, String value) {
        ((TextView) edit.findViewById(field)).setText(value);
        edit.findViewById(R.id.done).performClick();
        assertTrue(edit.isFinishing());
    }

    @Test
    public void editStoresNewNameAndNewPasswordReconnects() {
        StandInDoorbell.switchOn(UID1).setUser(0, "owner", "s3cret");
        StandInDoorbell.switchOn(UID2).setUser(0, "owner", "s3cret");
        store("Front door", UID1, "owner", "s3cret");
        store("Back door", UID2, "owner", "wrong");
        MainActivity main = launch().get();
        shadowOf(main).clickMenuItem(R.id.action_edit);
        assertTrue(MainActivity.isEditStatus);

        AddBellActivity edit = editRow(main, 1);
        assertEquals("Back door", text(edit, R.id.edit_nik_name));
        assertEquals(UID2, text(edit, R.id.edit_bell_id));
        save(edit, R.id.edit_nik_name, "Porch");
        assertEquals(Arrays.asList("Front door", "Porch"), stored("name"));

        // The second edit stores the password that matches the doorbell, so the row that showed a
        // wrong password connects, which the pump waits for.
        save(editRow(main, 1), R.id.edit_pw, "s3cret");
        assertEquals(Arrays.asList("s3cret", "s3cret"), stored("pwd"));
        pump(() -> BaseActivity.deviceInfoList.get(1).Online);

        // Saving from the menu leaves edit mode and puts the list back to its normal rows.
        shadowOf(main).clickMenuItem(R.id.action_save);
        assertFalse(MainActivity.isEditStatus);
        assertEquals(Arrays.asList(
                "Front door|" + UID1 + "|" + text(R.string.connstus_connected),
                "Porch|" + UID2 + "|" + text(R.string.connstus_connected)), shown(main));
    }

    @Test
    public void deleteAsksThenRemovesFromListAndDatabase() {
        StandInDoorbell.switchOn(UID1).setUser(0, "owner", "s3cret");
        StandInDoorbell.switchOn(UID2).setUser(0, "owner", "s3cret");
        store("Front door", UID1, "owner", "s3cret");
        store("Back door", UID2, "owner", "s3cret");
        MainActivity main = launch().get();
        shadowOf(main).clickMenuItem(R.id.action_edit);

        // In edit mode the gear on a row asks to delete instead of opening the settings.
        rows(main, R.id.list_item).get(0).findViewById(R.id.dell_set).performClick();
        assertEquals(text(R.string.dlgAreYouSureToDeleteThisCamera), dialogMessage());
        // The negative button leaves both rows in place.
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, shown(main).size());

        rows(main, R.id.list_item).get(0).findViewById(R.id.dell_set).performClick();
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Deletion is waited for, since the database row disappears only after the main looper has
        // handled the confirmation.
        pump(() -> stored("uid").size() == 1);
        assertEquals(Arrays.asList(UID2), stored("uid"));
        assertEquals(Arrays.asList("Back door|" + UID2 + "|" + text(R.string.connstus_connected)), shown(main));
        assertEquals(BaseActivity.deviceInfoList.get(0).UUID, BaseActivity.cameraList.get(0).getUUID());
        // No session left on the removed doorbell shows that its connection was closed along with
        // the row.
        assertEquals(0, StandInDoorbell.get(UID1).getSessionCount());
    }

    @Test
    public void defaultPasswordPromptsAndSettingsNeedAdminRights() {
        StandInDoorbell.switchOn(UID1);
        // The guest sits in user slot 1, not slot 0, which the settings check below relies on.
        StandInDoorbell.switchOn(UID2).setUser(1, "guest", "guest1");
        store("Front door", UID1, "admin", "admin");
        store("Back door", UID2, "guest", "guest1");
        MainActivity main = launch().get();
        // Waits until the first row is known to be unsafe and the second row's first user slot has
        // been read.
        pump(() -> !BaseActivity.deviceInfoList.get(0).isSafe
                && BaseActivity.deviceInfoList.get(1).userInfos[0] != null);

        // The prompt for the doorbell on admin/admin, shown once, leads to its white list.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(text(R.string.tips_pw_safe), dialogMessage());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(prompt.isShowing());
        // The white list's intent comes from the app-wide queue, so it is found whichever screen
        // started it.
        Intent white = nextStartedIntent(WhiteListSetActivity.class);
        assertEquals(UID1, white.getStringExtra("uid"));
        // The flag is cleared so the prompt is not raised again for this doorbell.
        assertFalse(BaseActivity.deviceInfoList.get(0).isShowSafeTips);

        // The shield shows on that row only, and opens the white list too.
        List<View> rows = rows(main, R.id.list_item);
        assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.safe_set).getVisibility());
        assertEquals(View.GONE, rows.get(1).findViewById(R.id.safe_set).getVisibility());
        rows.get(0).findViewById(R.id.safe_set).performClick();
        white = nextStartedIntent(WhiteListSetActivity.class);
        assertEquals(UID1, white.getStringExtra("uid"));

        // Settings: the first white-list user gets in, another user gets a toast.
        rows.get(0).findViewById(R.id.dell_set).performClick();
        assertEquals(SetActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The guest row starts nothing and only raises a toast.
        rows.get(1).findViewById(R.id.dell_set).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(text(R.string.tips_need_administrator_rights), ShadowToast.getTextOfLatestToast());

        // The admin gets a new name and password: the app logs on with them and the shield goes.
        WhiteListSetActivity whiteList = Robolectric.buildActivity(WhiteListSetActivity.class, white).setup().get();
        // The user list is filled from the doorbell's answer, so editing waits until the admin row
        // shows its name.
        pump(() -> "admin".equals(text(whiteList, R.id.admin)));
        editUser(whiteList, R.id.admin_layout, "keeper", "tulip2024", "tulip2024");
        assertEquals("keeper", text(whiteList, R.id.admin));
        save(whiteList, R.string.tips_set_seccuss);
        DeviceInfo front = BaseActivity.deviceInfoList.get(0);
        // After the new credentials are saved, the app must log on with them; both online and safe
        // are awaited before the row is read.
        pump(() -> front.Online && front.isSafe);
        assertEquals("Front door|" + UID1 + "|" + text(R.string.connstus_connected), shown(main).get(0));
        assertEquals(View.GONE, rows(main, R.id.list_item).get(0).findViewById(R.id.safe_set).getVisibility());
        // Both the account and the password of the first row were rewritten in the database; the
        // guest row is untouched.
        assertEquals(Arrays.asList("keeper", "guest"), stored("acc"));
        assertEquals(Arrays.asList("tulip2024", "guest1"), stored("pwd"));
        byte[] users = StandInDoorbell.get(UID1).getSetting(2);
        // The three values sit at offsets 204 bytes apart in setting 2; the first reads 1 and the
        // other two read 0.
        assertEquals(Arrays.asList(1, 0, 0), Arrays.asList(Packet.byteArrayToInt_Little(users, 8),
                Packet.byteArrayToInt_Little(users, 212), Packet.byteArrayToInt_Little(users, 416)));
    }
}
