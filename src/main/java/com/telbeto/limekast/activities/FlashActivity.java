package com.telbeto.limekast.activities;

import android.os.Bundle;

import com.telbeto.limekast.activities.base.BaseActivity;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.core.SettingsStore;

/**
 * The launcher: marks the launch and, once the device registration has answered (its requirement
 * flags and status decide the first screen), routes to the first screen the settings call for and
 * finishes.
 */
public class FlashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LKApp.launchFlag = true;
        LKApp.instance.settings.whenRegistered(new Runnable() {
            @Override
            public void run() {
                new SettingsStore(FlashActivity.this).routeToMainScreen();
                finish();
            }
        });
    }
}
