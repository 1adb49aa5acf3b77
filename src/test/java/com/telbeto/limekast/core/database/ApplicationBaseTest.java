package com.telbeto.limekast.core.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.google.android.gms.common.GoogleApiAvailability;
import com.telbeto.limekast.AppHost;
import com.telbeto.limekast.activities.FlashActivity;
import com.telbeto.limekast.core.LKApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ApplicationBaseTest {

    /** Google Play services are not rebuilt: under Robolectric they are missing. */
    @Test
    public void playServicesCheckAnswersFalseAndShowsItsErrorWhenAsked() throws Exception {
        Activity screen = Robolectric.buildActivity(FlashActivity.class).setup().get();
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
