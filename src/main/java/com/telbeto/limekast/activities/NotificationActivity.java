/*
 * Shows two switches that edit notification settings through ConfigLoader. The mute switch shows
 * the inverse of soundEnabled and is enabled only while notifications are on.
 */
package com.telbeto.limekast.activities;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.CompoundButton;

import com.telbeto.limekast.R;
import com.telbeto.limekast.activities.base.BaseActivity;
import com.telbeto.limekast.core.ConfigLoader;
import com.telbeto.limekast.core.LKApp;

public class NotificationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final ConfigLoader configLoader = new ConfigLoader(LKApp.instance);
        final SwitchCompat notification = (SwitchCompat) findViewById(R.id.notification);
        final SwitchCompat mute = (SwitchCompat) findViewById(R.id.mute);
        notification.setChecked(LKApp.instance.settings.notificationsEnabled);
        // Mute is checked when sound is off, so the switch shows the opposite of the stored flag.
        mute.setChecked(!LKApp.instance.settings.soundEnabled);
        mute.setEnabled(LKApp.instance.settings.notificationsEnabled);
        notification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning notifications off disables the mute switch but leaves its checked state
                // unchanged.
                mute.setEnabled(isChecked);
                configLoader.setNotificationsEnabled(isChecked?1:0);
            }
        });
        mute.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Inverted on save: a checked mute switch stores 0 for sound, an unchecked one
                // stores 1.
                configLoader.setSoundEnabled(isChecked?0:1);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
