/*
 * Checks that a database left by an older install is brought to the current version and schema at
 * start. OlderInstall, set as the test's application, writes an old Kasts table and a Drafts table
 * into the app's database file before the real onCreate runs. The file is left at SQLite's default
 * user version 0, since nothing sets one. The test then waits for registration and inspects the
 * version and the stored CREATE statements.
 */
package com.telbeto.limekast.core.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telbeto.limekast.AppHost;
import com.telbeto.limekast.core.LKApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Needs the stand-ins (stubs/run). */
@RunWith(RobolectricTestRunner.class)
@Config(application = DatabaseUpgraderTest.OlderInstall.class)
public class DatabaseUpgraderTest {

    /** The app on a device where an older install left its database at version 0, with an older schema. */
    public static class OlderInstall extends LKApp {
        @Override
        public void onCreate() {
            // The tables must exist before super.onCreate, so the app's first open of the database
            // meets the old schema and not an empty file; the handle is closed before the app
            // opens its own.
            SQLiteDatabase old = openOrCreateDatabase(KastDatabase.DATABASE_NAME, MODE_PRIVATE, null);
            old.execSQL("CREATE TABLE Kasts (_id INTEGER PRIMARY KEY, Title TEXT)");
            old.execSQL("CREATE TABLE Drafts (_id INTEGER PRIMARY KEY, Body TEXT)");
            old.close();
            super.onCreate();
        }
    }

    /**
     * Returns the CREATE statement SQLite keeps in sqlite_master for the table, or an empty string
     * when the table is missing.
     */
    static String tableSql(SQLiteDatabase db, String table) {
        Cursor cursor = db.rawQuery("SELECT sql FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{table});
        String sql = cursor.moveToFirst() ? cursor.getString(0) : "";
        cursor.close();
        return sql;
    }

    @Test
    public void aDatabaseLeftAtVersion0OpensAt1WithTheCurrentSchema() throws Exception {
        AppHost.startApp();
        // Registration, up to 20000 ms, shows that the start-up, with its database work, has gone
        // through.
        assertTrue(AppHost.waitFor(() -> LKApp.instance.settings.isRegistered(), 20000));

        SQLiteDatabase db = new KastDatabase(LKApp.instance).getReadableDatabase();
        assertEquals(KastDatabase.DATABASE_VERSION, db.getVersion());
        // The Kasts table made above had only _id and Title, so KastServerID proves it was
        // rebuilt.
        assertTrue(tableSql(db, "Kasts").contains("KastServerID"));
        assertTrue(tableSql(db, "Settings").contains("NotificationsEnabled"));
        // Passes whether Drafts was dropped, giving an empty string, or recreated without Body.
        assertFalse(tableSql(db, "Drafts").contains("Body"));
    }
}
