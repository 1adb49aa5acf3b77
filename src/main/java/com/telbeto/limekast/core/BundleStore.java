package com.telbeto.limekast.core;

import android.content.Context;

import com.telbeto.limekast.core.database.XmppHandler;

/**
 * The app's XMPP handler; connecting, parsing and storing lkkast messages come from XmppHandler.
 */
public class BundleStore extends XmppHandler {
	public BundleStore(Context c) {
		super(c);
	}

	/**
	 * Returns a new handler on the given context.
	 */
	public static BundleStore from(Context c) {
		return new BundleStore(c);
	}
}
