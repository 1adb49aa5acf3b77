package com.telbeto.limekast.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telbeto.limekast.core.ConfigLoader;
import com.telbeto.limekast.core.LKApp;

/**
 * Fired once a day by the alarm XmppService schedules: deletes the kasts that the auto-delete settings of
 * their channel have expired.
 */
public class LKKastAutoDelete extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        final PendingResult pendingResult = goAsync();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int deleted = new ConfigLoader(context).deleteExpiredKasts();
                    // Deleted unread kasts change the launcher badge, and the lists must reload:
                    // those on screen follow "NewMsg".
                    if (deleted > 0) {
                        LKApp.kastsChanged = true;
                        LKApp.instance.updateBadgeCount();
                        LKApp.instance.sendBroadcast(new Intent("NewMsg"));
                    }
                } finally {
                    pendingResult.finish();
                }
            }
        }).start();
    }
}
