package com.mitaza.doorbell;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.tutk.IOTC.StandInDoorbell;

import org.junit.Test;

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

        RecyclerView list = (RecyclerView) main.findViewById(R.id.list_item);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        System.out.println("== " + ((TextView) main.findViewById(R.id.title)).getText());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.printf("%-12s %-22s %s%n",
                    ((TextView) row.findViewById(R.id.devname)).getText(),
                    ((TextView) row.findViewById(R.id.uid)).getText(),
                    ((TextView) row.findViewById(R.id.devstatus)).getText());
        }
    }
}
