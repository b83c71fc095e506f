package com.mitaza.doorbell;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;

import com.mitaza.doorbell.bean.DeviceInfo;
import com.mitaza.doorbell.bean.Snapshot;
import com.mitaza.doorbell.fragment.PictureFragment;
import com.mitaza.doorbell.uitl.Utils;
import com.tutk.IOTC.StandInDoorbell;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The pictures tab (snapshot count per doorbell, the gallery's select all, invert
 * and delete) and the videos tab (a doorbell's recordings with size and time, select, invert,
 * delete, play).
 */
public class MediaTest extends DoorbellTestBase {

    @Test
    public void picturesTabCountsSnapshotsAndGalleryDeletesTheSelected() {
        // Both doorbells are stored in this order, so row 0 of each list is UID1 and row 1 is
        // UID2, as the later index-based row() calls assume.
        StandInDoorbell.switchOn(UID1);
        StandInDoorbell.switchOn(UID2);
        store("Front door", UID1, "admin", "admin");
        store("Back door", UID2, "admin", "admin");
        MainActivity main = launch().get();

        // One snapshot from the live view's button, two more saved as that button saves them, and
        // a phone photo outside the snapshot folder that no doorbell counts.
        ActivityController<LiveActivity> live = openLive(UID1);
        live.get().findViewById(R.id.live_snapshot).performClick();
        awaitToast(R.string.tips_snapshot_ok);
        live.pause().stop().destroy();
        // only() asserts the folder holds exactly one file, which shows that the snapshot button
        // wrote exactly one picture.
        String taken = only(new File(STORAGE, "DoorBellSnapshot/" + UID1)).getPath();
        // Utils.createPath(UID1) puts these files in the same folder as the live snapshot, so the
        // pictures tab counts 1 + 2 = 3 for this doorbell.
        String old1 = saveSnapshot(new File(Utils.createPath(UID1), "IMG_20240101_100000.jpg").getPath());
        String old2 = saveSnapshot(new File(Utils.createPath(UID1), "IMG_20240101_110000.jpg").getPath());
        new File(STORAGE, "DCIM").mkdirs();
        // This photo gets a media-store row like the others, but it lies outside the snapshot
        // folder and is expected to stay out of every count.
        saveSnapshot(new File(STORAGE, "DCIM/IMG_1.jpg").getPath());

        main.findViewById(R.id.tab_pictures).performClick();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.main_list);
        String unit = "(" + text(R.string.image_unit) + ")";
        // pump keeps polling until row 0's status reads "3(unit)", which counts the taken snapshot
        // and the two saved ones.
        pump(() -> ("3" + unit).equals(text(row(list, 0), R.id.devstatus)));
        assertEquals(UID2, text(row(list, 1), R.id.uid));
        assertEquals("0" + unit, text(row(list, 1), R.id.devstatus));

        // A doorbell without snapshots gives the toast and no gallery.
        row(list, 1).performClick();
        assertEquals(text(R.string.tips_no_snapshot_found), ShadowToast.getTextOfLatestToast());
        // Besides the toast, no activity was started by the tap on the empty doorbell.
        assertNull(shadowOf(main).getNextStartedActivity());

        row(list, 0).performClick();
        GridViewGalleryActivity gallery = startNextScreen(GridViewGalleryActivity.class).get();
        GridView grid = (GridView) gallery.findViewById(R.id.gridview);
        assertEquals(3, cells(grid).size());

        // The file menu's buttons are all, deselect and dele; going from all ticked to none ticked
        // shows that deselect inverts the selection.
        menu(gallery, R.id.all);
        assertEquals("[true, true, true]", checks(cells(grid)).toString());
        menu(gallery, R.id.deselect);
        assertEquals("[false, false, false]", checks(cells(grid)).toString());
        // Keep one by ticking it and inverting: the other two are deleted.
        String kept = ((Snapshot) grid.getAdapter().getItem(0)).getImagePath();
        cells(grid).get(0).findViewById(R.id.check).performClick();
        menu(gallery, R.id.deselect);
        // Cell 0 was ticked as [true, false, false], and inverting it gives [false, true, true].
        assertEquals("[false, true, true]", checks(cells(grid)).toString());
        menu(gallery, R.id.dele);
        assertEquals(1, cells(grid).size());
        // pump polls until the folder on disk has one file left, so the delete counts as finished
        // only when the files are gone.
        pump(() -> new File(STORAGE, "DoorBellSnapshot/" + UID1).list().length == 1);
        assertTrue(new File(kept).exists());
        for (String path : new String[]{taken, old1, old2}) {
            // The kept path must still have one media row and each deleted path none; the path is
            // passed as the assertion message so a failure names the file.
            assertEquals(path, path.equals(kept) ? 1 : 0, mediaRows(path));
        }

        // The tab counts from the media store again.
        main.findViewById(R.id.tab_pictures).performClick();
        // After the deletion, the count is read again and drops from 3 to 1.
        pump(() -> ("1" + unit).equals(text(row(list, 0), R.id.devstatus)));

        // The older pictures fragment counts from the albums and opens the same gallery.
        PictureFragment fragment = new PictureFragment();
        // commitNow attaches the fragment right away, so getView() in the next line is not null.
        main.getSupportFragmentManager().beginTransaction().add(fragment, "pictures").commitNow();
        RecyclerView albums = (RecyclerView) fragment.getView().findViewById(R.id.record_list);
        pump(() -> ("1" + unit).equals(text(row(albums, 0), R.id.devstatus)));
        row(albums, 0).performClick();
        // The gallery opened from the album row shows the one remaining snapshot.
        assertEquals(1, cells((GridView) startNextScreen(GridViewGalleryActivity.class).get().findViewById(R.id.gridview)).size());

        // Opened without a list of pictures, the gallery is empty.
        gallery = Robolectric.buildActivity(GridViewGalleryActivity.class).setup().get();
        // This gallery is built with no intent extras and shows zero cells.
        assertEquals(0, cells((GridView) gallery.findViewById(R.id.gridview)).size());
    }

    @Test
    public void videosTabListsTheDoorbellsRecordingsSelectsDeletesAndPlays() throws IOException {
        StandInDoorbell.switchOn(UID1);
        StandInDoorbell.switchOn(UID2);
        store("Front door", UID1, "admin", "admin");
        store("Back door", UID2, "admin", "admin");
        MainActivity main = launch().get();

        // One recording from the live view's button, an older one of the same doorbell and one of
        // the other doorbell, named as the live view names them.
        ActivityController<LiveActivity> live = openLive(UID1);
        live.get().findViewById(R.id.live_record).performClick();
        // The first tap starts recording and the second stops it, which produces the saved toast
        // and one file in DoorBell/video.
        live.get().findViewById(R.id.live_record).performClick();
        assertEquals(text(R.string.tips_record_saved), ShadowToast.getTextOfLatestToast());
        live.pause().stop().destroy();
        File dir = new File(STORAGE, "DoorBell/video");
        File recorded = only(dir);
        // Recordings are named "<name>!<uid>_<yyyyMMdd_HHmmss>.avi"; the rows show only the part
        // after "!", which is why the lookups below strip "Front door!".
        File older = new File(dir, "Front door!" + UID1 + "_20240506_070809.avi");
        writeFile(older, 3000);
        Calendar time = Calendar.getInstance();
        time.set(2024, Calendar.MAY, 6, 7, 8, 9);
        // The last-modified time is set to the same moment as the stamp in the name, 2024-05-06
        // 07:08:09 local time, so the row's time check holds from either source; Calendar.MAY is
        // the zero-based month 4.
        older.setLastModified(time.getTimeInMillis());
        File other = new File(dir, "Back door!" + UID2 + "_20240506_070809.avi");
        // The other doorbell's file must not appear in the UID1 list of two and must survive the
        // delete.
        writeFile(other, 100);

        main.findViewById(R.id.tab_videos).performClick();
        RecyclerView devices = (RecyclerView) main.findViewById(R.id.main_list);
        row(devices, 0).performClick();
        LocalVideoActivity videos = startNextScreen(LocalVideoActivity.class).get();
        RecyclerView list = (RecyclerView) videos.findViewById(R.id.list_item);
        // Two rows are expected, the live recording and the older file; the UID2 file is left out.
        pump(() -> list.getAdapter().getItemCount() == 2);

        View olderRow = rowNamed(list, UID1 + "_20240506_070809.avi");
        assertEquals("Front door", text(olderRow, R.id.file_camer));
        // The test fixes that a 3000-byte file is shown as "2KB".
        assertEquals("2KB", text(olderRow, R.id.file_size));
        assertEquals("2024-05-06  07:08:09", text(olderRow, R.id.file_time));
        assertNotNull(rowNamed(list, recorded.getName().substring("Front door!".length())));

        menu(videos, R.id.all);
        assertEquals("[true, true]", checks(rows(list)).toString());
        menu(videos, R.id.deselect);
        assertEquals("[false, false]", checks(rows(list)).toString());
        // Tick the older one and invert: the recording is deleted, the older one kept.
        rowNamed(list, older.getName().substring("Front door!".length())).findViewById(R.id.check).performClick();
        // Ticking the older row and then inverting leaves only the live recording selected for
        // dele.
        menu(videos, R.id.deselect);
        menu(videos, R.id.dele);
        pump(() -> list.getAdapter().getItemCount() == 1);
        assertFalse(recorded.exists());
        assertTrue(older.exists());
        assertTrue(other.exists());

        row(list, 0).performClick();
        Intent play = shadowOf(videos).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.parse("file://" + older.getAbsolutePath()), play.getData());
        assertEquals("video/*", play.getType());
    }

    private static DoorBellApp app() {
        return (DoorBellApp) RuntimeEnvironment.getApplication();
    }

    /** Opens the doorbell's live view with the extras its device-list row puts, and waits for video. */
    private ActivityController<LiveActivity> openLive(String uid) {
        // The search compares UIDs over the whole list, and the last match is the one kept.
        DeviceInfo dev = null;
        for (DeviceInfo d : BaseActivity.deviceInfoList) {
            if (d.UID.equals(uid)) {
                dev = d;
            }
        }
        Intent intent = new Intent(app(), LiveActivity.class)
                .putExtra("uid", dev.UID).putExtra("uuid", dev.UUID);
        ActivityController<LiveActivity> live =
                Robolectric.buildActivity(LiveActivity.class, intent).setup();
        // cameraList is indexed like deviceInfoList, so the doorbell's position picks its camera;
        // pump waits until Snapshot(0) returns a frame, after which the snapshot and record
        // buttons have video to work with.
        final int index = BaseActivity.deviceInfoList.indexOf(dev);
        pump(() -> BaseActivity.cameraList.get(index).Snapshot(0) != null);
        return live;
    }

    /** Saves a picture file and its media-store row as LiveActivity's snapshot button does. */
    private static String saveSnapshot(String path) {
        // A small grey 32x24 bitmap is enough, since only the file and its media row matter to the
        // tests.
        Bitmap bmp = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.GRAY);
        assertTrue(Utils.saveImage(app(), path, bmp));
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, path);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // insert must return a URI, otherwise the media row that the tab counts would be missing.
        assertNotNull(app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
        return path;
    }

    private static int mediaRows(String path) {
        // The query counts media-store image rows whose DATA column equals the path exactly; the
        // expected values are 0 after a delete and 1 for a kept file.
        Cursor c = app().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Images.Media.DATA + " = ?", new String[]{path}, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private static void writeFile(File file, int size) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The file gets size zero bytes, so its length is exactly size.
            out.write(new byte[size]);
        }
    }

    private static File only(File dir) {
        File[] files = dir.listFiles();
        // The check fails unless the directory holds exactly one entry.
        assertEquals(1, files.length);
        return files[0];
    }

    private static View row(RecyclerView list, int i) {
        return rows(list).get(i);
    }

    private static List<View> cells(GridView grid) {
        // GridView cells are collected with the same base-class rows() helper that handles
        // RecyclerView rows.
        return rows(grid);
    }

    /**
     * Rows are matched by the text of their file_name view, and null is returned when none
     * matches.
     */
    private static View rowNamed(RecyclerView list, String videoName) {
        for (View row : rows(list)) {
            if (videoName.equals(text(row, R.id.file_name))) {
                return row;
            }
        }
        return null;
    }

    private static List<Boolean> checks(List<View> rows) {
        List<Boolean> checks = new ArrayList<>();
        for (View row : rows) {
            // Every row or cell is expected to have a CheckBox with id check; the result lists
            // their states in row order.
            checks.add(((CheckBox) row.findViewById(R.id.check)).isChecked());
        }
        return checks;
    }

    /**
     * Opens the screen's file menu (toolbar file_opr) and taps one of its buttons. The menu is the
     * newest window with the button: the main screen may open a dialog of its own meanwhile.
     */
    private static void menu(Activity screen, int button) {
        screen.findViewById(R.id.file_opr).performClick();
        // Idling the main looper lets the menu popup appear before the window list is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(screen.getWindowManager())).getViews();
        int i = windows.size() - 1;
        // The search starts at the newest window and walks back; if no window has the button, i
        // drops below zero and get throws, which fails the test.
        while (windows.get(i).findViewById(button) == null) {
            i--;
        }
        windows.get(i).findViewById(button).performClick();
        // Idling again runs the work posted by the button before the caller checks the selection
        // or the files.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
