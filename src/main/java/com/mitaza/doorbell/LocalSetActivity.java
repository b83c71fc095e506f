/*
 * Shows one checkbox that mirrors the boolean "local_set" in the private "local_set" preferences,
 * which defaults to true when absent. Each change is written at once with commit. The toolbar up
 * arrow and the back key both close the screen.
 */
package com.mitaza.doorbell;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

public class LocalSetActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private CheckBox localSet;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.local_set);
        toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        TextView title = (TextView) this.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.local_set));
        toolbar.setNavigationIcon(R.mipmap.ic_ab_up_white);
        this.setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Declared final so the checkbox listener can capture it and write through it.
        final SharedPreferences local = getSharedPreferences("local_set",
                MODE_PRIVATE);
        localSet = (CheckBox) findViewById(R.id.local_set);
        // With no saved value the box starts checked.
        boolean isVisible = local.getBoolean("local_set", true);
        localSet.setChecked(isVisible);
        localSet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = local.edit();
                editor.putBoolean("local_set", isChecked);
                // commit writes synchronously on the main thread and returns only after the value
                // is stored, unlike apply.
                editor.commit();
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the up-arrow listener is bound again in landscape; portrait keeps the one set in
        // onCreate.
        if (this.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } else if (this.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT) {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }
}
