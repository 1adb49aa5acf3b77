/*
 * Database access used by the download code; it only forwards the Context to KastDatabase.
 */
package com.telbeto.limekast.core;

import android.content.Context;

import com.telbeto.limekast.core.database.KastDatabase;

public class ConfigLoader extends KastDatabase {
	public ConfigLoader(Context c){
		super(c);
	}
}
