package com.mitaza.doorbell;

import android.view.View;

import com.tutk.IOTC.StandInDoorbell;

import org.junit.Test;

import java.util.List;

/**
 * The start command (README): switches on two stand-in doorbells, stores three doorbells (one with a
 * wrong password, one that no doorbell answers), starts the app in Robolectric and prints what
 * its main screen shows. Not part of the test run; run it with -Dtest=StartApp.
 */
public class StartApp extends DoorbellTestBase {
    @Test
    public void start() {
        StandInDoorbell.switchOn(UID1);
        StandInDoorbell.switchOn(UID2).setUser(0, "owner", "s3cret");
        store("Front door", UID1, "admin", "admin");
        store("Back door", UID2, "owner", "wrong");
        store("Garage", "CCCCCCCCCCCCCCCCCCC3", "admin", "admin");
        MainActivity main = launch().get();

        List<View> rows = rows(main, R.id.list_item);
        System.out.println("== " + text(main, R.id.title));
        for (View row : rows) {
            System.out.printf("%-12s %-22s %s%n",
                    text(row, R.id.devname), text(row, R.id.uid), text(row, R.id.devstatus));
        }
    }
}
