/*
 * Drives the Settings list as a user would and supplies helpers that other screen tests import.
 * openSettings starts the app, waits until the settings row holds a privacy URL, then opens
 * Settings from Home's menu. clickRow taps a 1-based row and returns the intent it started, and
 * openRow builds the activity that intent names. stored reads one column of the first settings row
 * through KastDatabase.
 */
package com.telbeto.limekast.activities;

import static com.telbeto.limekast.ReadingHost.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import com.telbeto.limekast.AppHost;
import com.telbeto.limekast.R;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.core.database.AppConfig;
import com.telbeto.limekast.core.database.KastDatabase;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Needs the stand-ins (stubs/run). */
@RunWith(RobolectricTestRunner.class)
public class SettingListActivityTest {

    /** Before the app starts, which registers the device: a deployment that asks for nothing. */
    @BeforeClass
    public static void openDeployment() throws Exception {
        AppHost.settings();
    }

    /** Starts the app as a user does and waits for the pushes after its login. */
    public static void startApp() throws Exception {
        AppHost.startApp();
        // A non-empty PrivacyURL column shows that the pushes after login have been stored; after
        // 20 s the wait gives up and the start fails.
        assertTrue(AppHost.waitFor(() -> !stored("PrivacyURL").isEmpty(), 20000));
    }

    /** Starts the app and opens Settings from Home's menu. */
    public static Activity openSettings() throws Exception {
        startApp();
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.home_settings);
        return AppHost.nextScreen(3000);
    }

    /** A column of the app's settings row. */
    public static String stored(String column) {
        Cursor settings = new KastDatabase(RuntimeEnvironment.getApplication()).getSettings();
        // An empty table gives an empty string rather than an exception, so the loop in startApp
        // can poll before the row exists.
        String value = settings.moveToFirst() ? settings.getString(settings.getColumnIndexOrThrow(column)) : "";
        settings.close();
        return value;
    }

    static Intent clickRow(Activity settings, int row) throws Exception {
        // Rows are counted from 1 here while ListView positions start at 0, so row 6, the About
        // row, is position 5.
        shadowOf((ListView) settings.findViewById(R.id.sl_list)).performItemClick(row - 1);
        // With a condition that is never true this is a plain 200 ms pause, letting the click
        // start its screen before the started intent is read.
        AppHost.waitFor(() -> false, 200);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Taps the row and creates the screen it started. */
    public static Activity openRow(Activity settings, int row) throws Exception {
        Intent next = clickRow(settings, row);
        // The intent's component names the class, which is loaded by name and built with that same
        // intent, so the new screen sees the extras the row passed.
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }

    @Test
    public void eachRowOpensItsPage() throws Exception {
        Activity settings = openSettings();

        assertEquals(SettingProfileActivity.class, openRow(settings, 1).getClass());
        assertEquals(SettingMapsActivity.class, openRow(settings, 2).getClass());
        assertEquals(SettingMediaDLActivity.class, openRow(settings, 3).getClass());
        assertEquals(NotificationActivity.class, openRow(settings, 4).getClass());
        Intent privacy = clickRow(settings, 5);
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        // The privacy row starts no screen of the app: it sends a VIEW intent carrying the
        // backend's privacy page.
        assertEquals(AppHost.BACKEND + "/files/privacy.html", privacy.getDataString());
        assertEquals(SettingAboutActivity.class, openRow(settings, 6).getClass());

        // with profile fields to fill, the profile row opens the profile, told it came from Settings
        push("DEVICE_PROFILE_CUSTOM_FIELD", "fields", "[{\"field_id\":1,\"field_name\":\"Company\",\"status\":1}]");
        // The row's target depends on the pushed custom field, so the test waits until that field
        // is stored before tapping row 1 again.
        AppHost.waitFor(() -> !new KastDatabase(settings).getProfileExtraInfos(1).isEmpty(), 5000);
        Activity profile = openRow(settings, 1);
        assertEquals(ProfileActivity.class, profile.getClass());
        assertEquals("Settings", profile.getIntent().getStringExtra("FROM"));
    }

    @Test
    public void privacyPolicyWithoutSchemeOpensOverHttp() throws Exception {
        Activity settings = openSettings();
        push("PRIVACY_POLICY", "url", "localhost:18080/files/privacy.html");
        AppHost.waitFor(() -> AppConfig.privacyUrl.startsWith("localhost"), 5000);

        assertEquals("http://localhost:18080/files/privacy.html", clickRow(settings, 5).getDataString());
    }
}
