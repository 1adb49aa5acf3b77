package com.telbeto.limekast.core.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Brings a database of an older schema version to KastDatabase.DATABASE_VERSION. Version 1 is
 * the first schema, so no older one has steps to migrate: an older database is dropped and created
 * afresh.
 */
public class DatabaseUpgrader {

    private final Context context;
    private final SQLiteDatabase db;
    private final int oldVersion;
    private final int newVersion;

    public DatabaseUpgrader(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
        this.context = context;
        this.db = db;
        this.oldVersion = oldVersion;
        this.newVersion = newVersion;
    }

    /** Runs the upgrade steps from oldVersion to newVersion (KastDatabase.DATABASE_VERSION). */
    public void runUpgrades() {
        if (oldVersion < newVersion) {
            recreate();
        }
    }

    /** Drops every table of the app and creates the current schema. */
    private void recreate() {
        ArrayList<String> tables = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'", null);
        while (cursor.moveToNext()) {
            tables.add(cursor.getString(0));
        }
        cursor.close();
        for (String table : tables) {
            db.execSQL("DROP TABLE \"" + table + "\"");
        }
        KastDatabase.createSchema(db);
    }
}
