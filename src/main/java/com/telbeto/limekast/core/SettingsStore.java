/*
 * Passes its Context to ScreenRouter and adds no behaviour of its own.
 */
package com.telbeto.limekast.core;

import android.content.Context;

import com.telbeto.limekast.core.database.ScreenRouter;

public class SettingsStore extends ScreenRouter {
	public SettingsStore(Context c) {
		super(c);
	}
}
