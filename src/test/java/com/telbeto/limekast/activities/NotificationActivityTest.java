/*
 * Drives the notification settings screen and checks that its two switches store
 * NotificationsEnabled and SoundEnabled and decide how kasts pushed afterwards are shown. pushKast
 * sends a KAST message through ReadingHost and blocks until the database's unread count reaches
 * the kast id, so ids are pushed in rising order from 1. Posted notifications are read through
 * Robolectric's shadow of the NotificationManager, and each kast is expected under notification id
 * 1.
 */
package com.telbeto.limekast.activities;

import static com.telbeto.limekast.ReadingHost.push;
import static com.telbeto.limekast.activities.SettingListActivityTest.openRow;
import static com.telbeto.limekast.activities.SettingListActivityTest.openSettings;
import static com.telbeto.limekast.activities.SettingListActivityTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v7.widget.SwitchCompat;

import com.telbeto.limekast.AppHost;
import com.telbeto.limekast.R;
import com.telbeto.limekast.core.database.KastDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Needs the stand-ins (stubs/run). */
@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {

    /** Pushes a kast of channel 101 (as its author's composer would cause) and waits until it is stored. */
    static void pushKast(int kastId) throws Exception {
        push("KAST", "channelid", "101", "kastid", Integer.toString(kastId), "title", "Kast " + kastId,
                "description", "Water is off on Main Street.", "urlcontent", "0", "createdon", "2024-05-01 09:00:00");
        // Comparing the unread count with kastId holds only when the lower ids were pushed first;
        // the wait gives up after 10 s.
        assertTrue(AppHost.waitFor(() -> new KastDatabase(RuntimeEnvironment.getApplication()).getTotalUnreadCount() >= kastId, 10000));
    }

    @Test
    public void switchesStoreNotificationsAndSoundAndKastsFollowThem() throws Exception {
        // Row 4 of the settings list opens this screen, which starts with notifications on and
        // sound not muted.
        Activity screen = openRow(openSettings(), 4);
        SwitchCompat notifications = screen.findViewById(R.id.notification);
        SwitchCompat mute = screen.findViewById(R.id.mute);
        ShadowNotificationManager shown = shadowOf((NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE));
        assertTrue(notifications.isChecked());
        assertFalse(mute.isChecked());

        // Turning notifications off stores "0" and disables the mute switch.
        notifications.performClick();
        assertEquals("0", stored("NotificationsEnabled"));
        assertFalse(mute.isEnabled());
        pushKast(1);
        // Checked once the kast is stored, with no further wait for a notification.
        assertNull(shown.getNotification(1));

        notifications.performClick();
        assertTrue(mute.isEnabled());
        // Mute can be clicked only after notifications are turned back on; it stores SoundEnabled
        // "0" while NotificationsEnabled stays "1".
        mute.performClick();
        assertEquals("1", stored("NotificationsEnabled"));
        assertEquals("0", stored("SoundEnabled"));
        pushKast(2);
        assertTrue(AppHost.waitFor(() -> shown.getNotification(1) != null, 5000));
        assertNull(shown.getNotification(1).sound);

        // A condition that never holds makes waitFor a plain 3 s pause, so the next kast's sound
        // is governed only by the switch.
        AppHost.waitFor(() -> false, 3000);   // sounds are at least 3 s apart
        mute.performClick();
        assertEquals("1", stored("SoundEnabled"));
        pushKast(3);
        // Kast 3 replaces the notification under id 1, now with a sound.
        assertTrue(AppHost.waitFor(() -> shown.getNotification(1).sound != null, 5000));
    }
}
