/*
 * Tests the routing that picks the first screen after start: which gate wins when several are
 * open, and how the pending registration statuses route. Before each test it waits for
 * registration and clears firstLaunch. route() then runs routeToMainScreen on a fresh
 * SettingsStore and reads the started activity from Robolectric's shadow. The tests change fields
 * of the shared settings object between calls, so each route sees the state left by the lines
 * before it.
 */
package com.telbeto.limekast.core.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import com.telbeto.limekast.AppHost;
import com.telbeto.limekast.activities.EmailVerificationActivity;
import com.telbeto.limekast.activities.FirstActivity;
import com.telbeto.limekast.activities.HomeActivity;
import com.telbeto.limekast.activities.PendingActivity;
import com.telbeto.limekast.activities.ProfileActivity;
import com.telbeto.limekast.activities.SettingMapsActivity;
import com.telbeto.limekast.activities.UserAppRoleChooserActivity;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.core.RegistrationClient;
import com.telbeto.limekast.core.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start-up routing's rules (job 2): the gates' order and the pending statuses. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRouterTest {

    RegistrationClient settings;

    @Before
    public void registered() throws Exception {
        settings = LKApp.instance.settings;
        // A one-element array lets the lambda set a flag the method can read, since captured
        // locals must be effectively final.
        final boolean[] answered = new boolean[1];
        settings.whenRegistered(() -> answered[0] = true);
        AppHost.waitFor(() -> answered[0], 10000);
        // Cleared after registration, so the routing sees a launch that is not the first.
        settings.firstLaunch = false;
    }

    private Class<?> route() {
        new SettingsStore(LKApp.instance).routeToMainScreen();
        // getNextStartedActivity removes the intent it returns, so each route() sees only what its
        // own call started; it gives null when nothing was started.
        Intent next = shadowOf(LKApp.instance).getNextStartedActivity();
        return next == null ? null : classOf(next);
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // An unknown class name fails the test instead of being returned as null.
            throw new AssertionError(e);
        }
    }

    @Test
    public void gatesOpenInPriorityOrder() {
        settings.userId = 0;
        settings.mobileVerificationRequired = true;
        settings.emailVerificationRequired = true;
        settings.emailVerified = false;
        settings.locationRequired = true;
        settings.locationId = 0;
        settings.roleSelectionRequired = true;
        settings.userRoleId = 0;
        // With every gate open, userId 0 and mobile verification required send the user to
        // FirstActivity ahead of all the others.
        assertEquals(FirstActivity.class, route());
        settings.mobileVerificationRequired = false;
        // Each following step closes the gate just routed to and expects the next in order: email
        // verification, then location, then role choice, then the profile.
        assertEquals(EmailVerificationActivity.class, route());
        settings.emailVerified = true;
        assertEquals(SettingMapsActivity.class, route());
        // Any non-zero locationId closes the location gate; 7 is just such a value.
        settings.locationId = 7;
        assertEquals(UserAppRoleChooserActivity.class, route());
        settings.userRoleId = 2;
        settings.profile.updateRequired = true;
        // save() stores the profile flag, so the router reads it from the saved profile.
        settings.profile.save();
        assertEquals(ProfileActivity.class, route());
    }

    @Test
    public void pendingStatusesWaitExceptFiveWhichIsApprovedOnceNothingBlocks() {
        // Statuses 3, 4 and 6 each route to PendingActivity.
        for (int status : new int[] {3, 4, 6}) {
            settings.registrationStatus = status;
            assertEquals(PendingActivity.class, route());
        }
        settings.registrationStatus = 5;
        assertEquals(HomeActivity.class, route());
        // Status 5 routes home and is rewritten to 1, both in memory and in the stored RegStatus
        // column.
        assertEquals(1, settings.registrationStatus);
        Cursor row = new KastDatabase(LKApp.instance).getSettings();
        assertTrue(row.moveToFirst());
        assertEquals(1, row.getInt(row.getColumnIndex("RegStatus")));
        row.close();
    }
}
