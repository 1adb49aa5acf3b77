package com.telbeto.limekast.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.core.LimeKastService;
import com.telbeto.limekast.core.database.ApplicationBase;

/**
 * Receives the service restart broadcast (action config_restartsrvintent, declared in the manifest) and
 * starts LimeKastService again.
 */
public class AppBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, LimeKastService.class));
    }

    /**
     * Unregisters this receiver from the app-local broadcasts, where a run-time registration puts it (a
     * receiver that is not registered there is left alone), and clears ApplicationBase.pushReceiver.
     */
    public void stop() {
        LKApp.instance.unregisterReceiver(this);
        ApplicationBase.pushReceiver = null;
    }
}
