/*
 * Upgrades a database from oldVersion to newVersion by handing the Context and open SQLiteDatabase
 * to DatabaseUpgrader; runUpgrades only delegates.
 */
package com.telbeto.limekast.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.telbeto.limekast.core.database.DatabaseUpgrader;

public class LocalDatabase extends DatabaseUpgrader {
	public LocalDatabase(Context context,SQLiteDatabase db, int oldVersion, int newVersion) {
		super(context,db,oldVersion,newVersion);
	}

	@Override
	public void runUpgrades() {
		super.runUpgrades();
	}
}
