/*
 * Checks that starting the app registers the device. It polls isRegistered up to 100 times, 100 ms
 * apart (about ten seconds), then reads the stored settings row.
 */
package com.telbeto.limekast.core.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.telbeto.limekast.core.LKApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Needs the backend stand-in (stubs/run). */
@RunWith(RobolectricTestRunner.class)
public class BaseRegistrationTest {

    @Test
    public void appStartRegistersTheDeviceWithTheServer() throws Exception {
        BaseRegistration settings = LKApp.instance.settings;
        for (int wait = 0; wait < 100 && !settings.isRegistered(); wait++) {
            Thread.sleep(100);
        }
        assertTrue(settings.isRegistered());

        Cursor row = new KastDatabase(LKApp.instance).getSettings();
        row.moveToFirst();
        // The in-memory flag and the stored RegStatus column are checked separately, so a
        // registration never written to the database still fails.
        assertEquals(1, row.getInt(row.getColumnIndex("RegStatus")));
        row.close();
    }
}
