/*
 * Checks the app's handler of uncaught exceptions: a thread that throws must leave a row in
 * ErrorLog and the error must still reach the earlier handler. The BeforeClass handler is in place
 * before the app starts, so the app meets it when setting its own. The report must hold the
 * exception's text, its cause under a heading of its own, and level 3.
 */
package com.telbeto.limekast.core.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.telbeto.limekast.core.LKApp;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 30: ApplicationBase's crash log. */
@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {
    /**
     * Static, so the lambda installed in hostHandler can store into it and the test can read it
     * after join.
     */
    static Throwable handedOn;

    /** The host's part: a device's runtime has its handler of uncaught exceptions before the app starts. */
    @BeforeClass
    public static void hostHandler() {
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn = error);
    }

    @Test
    public void aCrashIsLoggedThenHandedOn() throws Exception {
        RuntimeException crash = new IllegalStateException("lost the kast", new IOException("disk full"));
        Thread thread = new Thread(() -> {
            throw crash;
        });
        thread.start();
        // The uncaught handler runs on the throwing thread before that thread ends, so after join
        // both the log row and handedOn are set.
        thread.join();

        Cursor log = new KastDatabase(LKApp.instance).getReadableDatabase().rawQuery("SELECT Message, Level FROM ErrorLog", null);
        assertTrue(log.moveToFirst());
        assertTrue(log.getString(0).startsWith("Exception Report : java.lang.IllegalStateException: lost the kast"));
        // Chained causes are written too: the IOException appears after the cause heading.
        assertTrue(log.getString(0).contains("--------- Cause ---------\n\njava.io.IOException: disk full"));
        assertEquals(3, log.getInt(1));
        log.close();
        // The very object thrown must arrive, not a wrapper or copy.
        assertSame(crash, handedOn);
    }
}
