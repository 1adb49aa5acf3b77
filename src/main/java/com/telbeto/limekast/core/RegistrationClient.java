/*
 * Supplies the device registration endpoint, log tag and key that BaseRegistration works with; the
 * endpoint is built on the inherited serverAddress.
 */
package com.telbeto.limekast.core;

import android.content.Context;

import com.telbeto.limekast.core.database.BaseRegistration;

public class RegistrationClient extends BaseRegistration {
	public RegistrationClient(Context c) {
		super(c);
	}

	@Override
	protected String getUrl() {
		// The path is appended directly to serverAddress with no separator added.
		return serverAddress + "/mobile/registration/device_registration";
	}

	@Override
	protected String getTag() {
		return "LKRegister";
	}

	@Override
	protected String getKey() {
		return "YOUR_REGISTRATION_KEY";
	}
}
