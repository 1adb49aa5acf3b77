package com.telbeto.limekast.activities.base;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import com.telbeto.limekast.activities.FlashActivity;
import com.telbeto.limekast.activities.PendingActivity;
import com.telbeto.limekast.core.LKApp;

/**
 * Base of every screen. As in ApplicationBase, receivers registered through a screen go through
 * the app-local broadcast manager; toggleReceiver with forApp false reaches the platform's
 * broadcasts (SMS_RECEIVED) instead.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * A version past its supported period goes no further than the update prompt (PendingActivity;
     * the launcher gets there through the router).
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!(this instanceof PendingActivity) && !(this instanceof FlashActivity) && LKApp.instance.settings.isOutdated()) {
            LKApp.instance.openPendingScreen();
            finish();
        }
    }

    public void toggleReceiver(BroadcastReceiver receiver, IntentFilter filter, boolean forApp) {
        if (forApp) {
            registerReceiver(receiver, filter);
        } else {
            super.registerReceiver(receiver, filter);
        }
    }

    /**
     * Unregistering a receiver that is not registered is ignored.
     */
    public void toggleReceiver(BroadcastReceiver receiver, boolean forApp) {
        try {
            if (forApp) {
                unregisterReceiver(receiver);
            } else {
                super.unregisterReceiver(receiver);
            }
        } catch (IllegalArgumentException ex) {
        }
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        return null;
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }
}
