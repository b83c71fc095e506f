/*
 * Offers two ways to add a doorbell and opens the matching screen with a slide-in-from-right
 * animation: AddBellActivity, for entering a UID, or LanOnlineBellActivity, for the doorbells
 * found on the LAN; the toolbar's up arrow closes this screen without returning a result.
 */
package com.mitaza.doorbell;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

/**
 * Chooses how to add a doorbell: by its UID (typed, scanned or picked from a LAN search), or by
 * picking it from the doorbells found on the LAN.
 */
public class AddDeviceWayActivity extends AppCompatActivity implements View.OnClickListener {
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_device_way);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar's own title is cleared so that only the layout's title TextView shows text.
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.mipmap.ic_ab_up_white);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getResources().getString(R.string.txtAddCamera));
        // This must come before getSupportActionBar(), which returns null until a toolbar has been
        // installed, so the next line would throw.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        findViewById(R.id.add_by_uid).setOnClickListener(this);
        findViewById(R.id.add_by_lan).setOnClickListener(this);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.add_by_uid:
                // No uid/uuid extras: AddBellActivity opens in add mode.
                intent = new Intent(AddDeviceWayActivity.this, AddBellActivity.class);
                startActivity(intent);
                // This must follow startActivity, since it only applies to the transition that was
                // just started.
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.add_by_lan:
                intent = new Intent(AddDeviceWayActivity.this, LanOnlineBellActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            default:
                break;
        }
    }
}
