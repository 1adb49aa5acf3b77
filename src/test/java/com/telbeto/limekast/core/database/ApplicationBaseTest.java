package com.telbeto.limekast.core.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telbeto.limekast.AppHost;
import com.telbeto.limekast.core.LKApp;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the app's start, and the next start, which reloads the config and re-sends what waits. */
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
}
