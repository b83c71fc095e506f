package com.mitaza.doorbell;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.mitaza.doorbell.bean.DeviceInfo;
import com.tutk.IOTC.StandInDoorbell;
import com.tutk.extcmd.ZILINKEXTCMD;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The call and alarm logs, opened from the records tab, with the doorbell's pages,
 * the pictures, and what the database keeps between visits.
 */
public class LogTest extends DoorbellTestBase {

    static int count(Activity activity, int listId) {
        return ((RecyclerView) activity.findViewById(listId)).getAdapter().getItemCount();
    }

    static ViewGroup grid(View row) {
        return (ViewGroup) row.findViewById(R.id.layout_nine_grid);
    }

    /**
     * Opens the log of the doorbell on row `row` of the records tab, with the call or alarm choice
     * as the screen expected to open.
     */
    static <T extends Activity> ActivityController<T> openLog(MainActivity main, int row, Class<T> screen) {
        main.findViewById(R.id.tab_records).performClick();
        main.findViewById(screen == AlarmLogActivity.class ? R.id.record_alarm : R.id.record_call).performClick();
        rows(main, R.id.main_list).get(row).performClick();
        return startNextScreen(screen);
    }

    /** Leaves a log screen by its toolbar arrow, as a user does, and ends it. */
    static void up(ActivityController<?> controller) {
        Toolbar toolbar = (Toolbar) controller.get().findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void callLogShowsPagesAndPicturesAndKeepsThem() {
        StandInDoorbell bell = StandInDoorbell.switchOn(UID1);
        // 25 calls: two pages of the doorbell; the last one answered by "owner"
        for (int i = 0; i < 25; i++) {
            bell.addCallRecord(2023, 5, 1, 10, i, 0, i == 24 ? "owner" : "", i == 24 ? 1 : 0);
        }
        store("Front door", UID1, "admin", "admin");
        MainActivity main = launch().get();

        ActivityController<CallLogActivity> controller = openLog(main, 0, CallLogActivity.class);
        CallLogActivity log = controller.get();
        pump(() -> count(log, R.id.log_list) == 25);
        List<View> rows = rows(log, R.id.log_list);
        assertEquals("2023-05-01 10:24:00", text(rows.get(0), R.id.time));
        assertEquals("owner answered", text(rows.get(0), R.id.tv_log_type));
        assertEquals("2023-05-01 10:23:00", text(rows.get(1), R.id.time));
        assertEquals("Missed call", text(rows.get(1), R.id.tv_log_type));

        // the shown records ask for their pictures; MyCamera saves them, the grid shows them
        pump(() -> grid(rows(log, R.id.log_list).get(0)).getChildCount() == 3);
        File folder = new File(STORAGE, "DoorBellCallLog/" + UID1 + "/20230501_102400");
        assertTrue(new File(folder, "20230501_102400_0.jpg").isFile());
        assertTrue(new File(folder, "20230501_102400_2.jpg").isFile());

        // a tap on the second picture shows it full size
        grid(rows(log, R.id.log_list).get(0)).getChildAt(1).performClick();
        Intent view = nextStartedIntent(LogImgViewActivity.class);
        LogImgViewActivity img = Robolectric.buildActivity(LogImgViewActivity.class, view).setup().get();
        ViewPager pager = (ViewPager) img.findViewById(R.id.log_img_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("file://" + new File(folder, "20230501_102400_1.jpg").getPath(),
                view.getStringArrayListExtra("logImg").get(1));

        // the doorbell sends its log once more: a call since then comes first, nothing twice
        bell.addCallRecord(2023, 5, 1, 11, 0, 0, "", 0);
        BaseActivity.cameraList.get(0).sendIOCtrl(0, 0x9901, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(
                0x232A, 10, ZILINKEXTCMD.ZILINKDBELLCALLLOGCFG.parseContent((byte) 1)));
        pump(() -> count(log, R.id.log_list) == 26);
        assertEquals("2023-05-01 11:00:00", text(rows(log, R.id.log_list).get(0), R.id.time));

        // leave; a new call on the doorbell meanwhile comes first on the next visit, nothing twice
        log.onBackPressed();
        controller.pause().stop().destroy();
        bell.addCallRecord(2023, 5, 2, 8, 0, 0, "", 0);
        controller = openLog(main, 0, CallLogActivity.class);
        CallLogActivity again = controller.get();
        pump(() -> count(again, R.id.log_list) == 27);
        assertEquals("2023-05-02 08:00:00", text(rows(again, R.id.log_list).get(0), R.id.time));
        assertEquals("2023-05-01 11:00:00", text(rows(again, R.id.log_list).get(1), R.id.time));
        up(controller);

        // the records and their pictures were stored: with the doorbell off and the pictures no
        // longer in memory (a new start), the log still shows them
        StandInDoorbell.switchOff(UID1);
        BaseActivity.callLogMap.clear();
        CallLogActivity offline = openLog(main, 0, CallLogActivity.class).get();
        pump(() -> count(offline, R.id.log_list) == 27);
        assertEquals(3, grid(rows(offline, R.id.log_list).get(2)).getChildCount());
    }

    @Test
    public void alarmLogListsMotionAlarmsAndKeepsThem() {
        StandInDoorbell bell = StandInDoorbell.switchOn(UID1);
        // 25 alarms (two pages): two IO alarms and a serial one among 22 motion alarms
        for (int i = 0; i < 25; i++) {
            bell.addAlarmRecord(2023, 5, 1, 9, i, 0, i == 3 || i == 10 ? 0 : i == 17 ? 2 : 1);
        }
        // a call newer than every alarm, and a second doorbell with one older motion alarm
        bell.addCallRecord(2023, 6, 1, 12, 0, 0, "", 0);
        StandInDoorbell.switchOn(UID2).addAlarmRecord(2023, 4, 1, 12, 0, 0, 1);
        store("Front door", UID1, "admin", "admin");
        store("Back door", UID2, "admin", "admin");
        MainActivity main = launch().get();

        // the stored call log does not hide older alarms
        ActivityController<CallLogActivity> calls = openLog(main, 0, CallLogActivity.class);
        pump(() -> count(calls.get(), R.id.log_list) == 1);
        up(calls);

        ActivityController<AlarmLogActivity> controller = openLog(main, 0, AlarmLogActivity.class);
        AlarmLogActivity log = controller.get();
        pump(() -> count(log, R.id.log_list) == 22);
        List<View> rows = rows(log, R.id.log_list);
        assertEquals("2023-05-01 09:24:00", text(rows.get(0), R.id.time));
        assertEquals("Motion detection alarm", text(rows.get(0), R.id.tv_log_type));
        assertEquals("2023-05-01 09:23:00", text(rows.get(1), R.id.time));

        pump(() -> grid(rows(log, R.id.log_list).get(0)).getChildCount() == 3);
        File folder = new File(STORAGE, "DoorBellAlarmLog/" + UID1 + "/20230501_092400");
        assertTrue(new File(folder, "20230501_092400_0.jpg").isFile());
        grid(rows(log, R.id.log_list).get(0)).getChildAt(0).performClick();
        Intent view = shadowOf(log).getNextStartedActivity();
        LogImgViewActivity img = Robolectric.buildActivity(LogImgViewActivity.class, view).setup().get();
        assertEquals("Alarm log", text(img, R.id.title));
        assertEquals(3, ((ViewPager) img.findViewById(R.id.log_img_pager)).getAdapter().getCount());

        // two new alarms meanwhile come first, newest on top, nothing twice
        log.onBackPressed();
        controller.pause().stop().destroy();
        bell.addAlarmRecord(2023, 5, 2, 8, 0, 0, 1);
        bell.addAlarmRecord(2023, 5, 3, 8, 0, 0, 1);
        controller = openLog(main, 0, AlarmLogActivity.class);
        AlarmLogActivity again = controller.get();
        pump(() -> count(again, R.id.log_list) == 24);
        rows = rows(again, R.id.log_list);
        assertEquals("2023-05-03 08:00:00", text(rows.get(0), R.id.time));
        assertEquals("2023-05-02 08:00:00", text(rows.get(1), R.id.time));
        assertEquals("2023-05-01 09:24:00", text(rows.get(2), R.id.time));
        up(controller);

        // stored with the pictures: shown with the doorbell off after a new start
        StandInDoorbell.switchOff(UID1);
        BaseActivity.alarmLogMap.clear();
        AlarmLogActivity offline = openLog(main, 0, AlarmLogActivity.class).get();
        pump(() -> count(offline, R.id.log_list) == 24);
        assertEquals(3, grid(rows(offline, R.id.log_list).get(2)).getChildCount());

        // each doorbell has its own log
        AlarmLogActivity other = openLog(main, 1, AlarmLogActivity.class).get();
        pump(() -> count(other, R.id.log_list) == 1);
        assertEquals("2023-04-01 12:00:00", text(rows(other, R.id.log_list).get(0), R.id.time));
    }

    /** The older alarm log screen, left by the back key, ends its file transfer. */
    @Test
    public void olderAlarmLogLeftByBackEndsItsFileChannel() {
        StandInDoorbell.switchOn(UID1).addAlarmRecord(2023, 5, 1, 9, 0, 0, 1);
        store("Front door", UID1, "admin", "admin");
        launch();
        DeviceInfo dev = BaseActivity.deviceInfoList.get(0);
        AlarmLogActivity1 log = Robolectric.buildActivity(AlarmLogActivity1.class,
                new Intent().putExtra("uid", dev.UID).putExtra("uuid", dev.UUID)).setup().get();
        pump(() -> count(log, R.id.log_list) == 1);
        assertTrue(BaseActivity.cameraList.get(0).isFileStarted(0));
        log.onBackPressed();
        pump(() -> !BaseActivity.cameraList.get(0).isFileStarted(0));
    }

    @Test
    public void picturesWaitWhileTheListIsDragged() {
        StandInDoorbell bell = StandInDoorbell.switchOn(UID1);
        for (int i = 0; i < 40; i++) {
            bell.addCallRecord(2023, 5, 1, 10, i, 0, "", 0);
        }
        store("Front door", UID1, "admin", "admin");
        CallLogActivity log = openLog(launch().get(), 0, CallLogActivity.class).get();
        pump(() -> count(log, R.id.log_list) == 40);
        pump(() -> grid(rows(log, R.id.log_list, 600).get(0)).getChildCount() == 3);

        // a finger drags the list far past the rows shown so far: the rows coming in ask for
        // nothing meanwhile
        RecyclerView list = (RecyclerView) log.findViewById(R.id.log_list);
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 550, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 500, 500, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 500, -2500, 0));
        pump(() -> true);
        for (View row : rows(log, R.id.log_list, 600)) {
            assertEquals(0, grid(row).getChildCount());
        }

        // let go (the list is idle): rows shown from now on get their pictures
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 3000, MotionEvent.ACTION_MOVE, 500, -2500, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 3000, MotionEvent.ACTION_UP, 500, -2500, 0));
        assertEquals(RecyclerView.SCROLL_STATE_IDLE, list.getScrollState());
        list.scrollBy(0, 1500);
        pump(() -> grid(rows(log, R.id.log_list, 600).get(0)).getChildCount() == 3);
    }
}
