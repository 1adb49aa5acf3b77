/*
 * Follows a new-kast notification to the unread list and into a kast. A subscription and one kast
 * are set up through ReadingHost, notification 1 is read back from the notification manager, and
 * its saved intent starts UnreadActivity. Once the kast is opened and the list resumes, only the
 * subscription notice is still unread.
 */
package com.telbeto.limekast.activities;

import static com.telbeto.limekast.ReadingHost.kast;
import static com.telbeto.limekast.ReadingHost.newId;
import static com.telbeto.limekast.ReadingHost.subscribe;
import static com.telbeto.limekast.ReadingHost.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.telbeto.limekast.R;
import com.telbeto.limekast.ReadingHost;
import com.telbeto.limekast.core.LKApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The unread kasts, opened from the new-kast notification (job 54). Needs the stand-ins (stubs/run). */
@RunWith(RobolectricTestRunner.class)
public class UnreadActivityTest {

    @Test
    public void theNotificationOpensTheUnreadKasts() throws Exception {
        ReadingHost.start();
        subscribe(101, "LimeKast News", 1);
        long kastId = kast(101, newId(), "title", "Fresh news");

        NotificationManager notifications = (NotificationManager) LKApp.instance.getSystemService(Context.NOTIFICATION_SERVICE);
        // The pending intent is unwrapped to the intent it saved, so the screen gets the extras a
        // tap would deliver.
        Intent intent = shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent();
        assertEquals("Notification", intent.getStringExtra("requestFrom"));
        ActivityController<UnreadActivity> unread = Robolectric.buildActivity(UnreadActivity.class, intent).setup();
        ListView list = (ListView) unread.get().findViewById(R.id.list);
        assertEquals(2, list.getCount());   // with the subscription notice

        Activity pager = tap(list, kastId);
        assertEquals("Unread", pager.getIntent().getStringExtra("requestFrom"));
        // Pausing and resuming reloads the list, which drops the kast just read: 2 rows become 1.
        unread.pause().resume();
        assertEquals(1, list.getCount());
    }
}
