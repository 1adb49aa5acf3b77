package com.telbeto.limekast.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.telbeto.limekast.AppHost;
import com.telbeto.limekast.R;
import com.telbeto.limekast.core.LKApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 2 and 7: a deployment that asks for the mobile number and a location, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class StartGatesTest {

    /** Before the app starts, which registers the device. */
    @BeforeClass
    public static void deployment() throws Exception {
        AppHost.settings("mobilereq", "1", "locationreq", "1");
    }

    @AfterClass
    public static void resetDeployment() throws Exception {
        AppHost.settings();
    }

    /** The registration reply's requirements open their gates in order; each gate left routes on. */
    @Test
    public void gatesOpenInOrderAndEachRoutesOn() throws Exception {
        Activity mobile = AppHost.startApp();
        assertEquals(FirstActivity.class, mobile.getClass());
        assertTrue(mobile.getIntent().getBooleanExtra("FromPending", false));

        mobile.onBackPressed();
        Activity location = AppHost.nextScreen(3000);
        assertEquals(SettingMapsActivity.class, location.getClass());

        ((EditText) location.findViewById(R.id.location_latitude)).setText("46.2");
        ((EditText) location.findViewById(R.id.location_longitude)).setText("6.1");
        location.findViewById(R.id.location_save).performClick();
        assertEquals(FirstScreenIntroHelp.class, AppHost.nextScreen(3000).getClass());

        // the gates keep what was done there: a later start goes past them
        LKApp.instance.settings.load();
        assertTrue(LKApp.instance.settings.verificationHandled && LKApp.instance.settings.locationId != 0);
    }
}
