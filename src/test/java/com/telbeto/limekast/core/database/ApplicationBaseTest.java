package com.telbeto.limekast.core.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.gms.common.GoogleApiAvailability;

import com.telbeto.limekast.AppHost;
import com.telbeto.limekast.core.LKApp;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 1: the app's start, and the next start, which reloads the config and re-sends what waits;
 * job 83: the Play services check.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationBaseTest {

    @BeforeClass
    public static void openDeployment() throws Exception {
        AppHost.settings();
    }

    @Test
    public void startConnectsAndTheNextStartReloadsConfigAndResendsTheProfileForm() throws Exception {
        AppHost.startApp();
        assertTrue(AppHost.waitForLogin());
        assertEquals(1, LKApp.connectionState);

        // the user saved the profile form while offline; then the app process starts again
        LKApp.instance.settings.formSynced = false;
        LKApp.instance.settings.formId = 501;
        LKApp.instance.settings.formData = "<data><company>Analytical Engines</company></data>";
        LKApp.instance.settings.update();
        AppConfig.privacyUrl = "";
        LKApp.instance.onCreate();

        assertEquals(AppHost.BACKEND + "/files/privacy.html", AppConfig.privacyUrl);
        assertTrue(AppHost.waitFor(() -> LKApp.instance.settings.formSynced, 10000));
        assertTrue(AppHost.fromBackendLog("profile form 501 of " + LKApp.instance.settings.xmppUser + ": (.*)").contains("Analytical Engines"));
    }

    /** Google Play services are not rebuilt: under Robolectric they are missing. */
    @Test
    public void playServicesCheckAnswersFalseAndShowsItsErrorWhenAsked() throws Exception {
        Activity screen = AppHost.startApp();
        AppHost.waitFor(() -> false, 200);
        int toasts = ShadowToast.shownToastCount();

        assertFalse(LKApp.instance.isPlayServicesAvailable(screen));
        AppHost.waitFor(() -> false, 200);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertFalse(LKApp.instance.checkPlayServices(screen, true));
        AppHost.waitFor(() -> false, 200);
        GoogleApiAvailability services = GoogleApiAvailability.getInstance();
        assertEquals(services.getErrorString(services.isGooglePlayServicesAvailable(screen)), ShadowToast.getTextOfLatestToast());
    }
}
