/*
 * Starts the app with a deployment whose registration status is 3 and checks that it lands on
 * PendingActivity showing the deployment's status text. A DEVICE_REG_STATUS push with status 1 is
 * then posted to the admin endpoint for this device. The push reopens PendingActivity, which moves
 * on to the intro help screen and finishes, and the stored registration status becomes 1. The
 * no-argument settings call afterwards restores the default deployment for later test classes.
 */
package com.telbeto.limekast.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.telbeto.limekast.AppHost;
import com.telbeto.limekast.R;
import com.telbeto.limekast.core.LKApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 8: a pending registration waits on the pending screen until the operator's status push. */
@RunWith(RobolectricTestRunner.class)
public class PendingActivityTest {

    /** Before the app starts, which registers the device. */
    @BeforeClass
    public static void pendingDeployment() throws Exception {
        AppHost.settings("regstatus", "3", "regstatustext", "Waiting for the board");
    }

    @AfterClass
    public static void resetDeployment() throws Exception {
        AppHost.settings();
    }

    @Test
    public void pendingDeviceWaitsUntilApproved() throws Exception {
        Activity pending = AppHost.startApp();
        assertEquals(PendingActivity.class, pending.getClass());
        assertEquals("Waiting for the board", ((TextView) pending.findViewById(R.id.pending_message)).getText().toString());
        // The push is sent only after login, as it is addressed by settings.deviceId.
        assertTrue(AppHost.waitForLogin());

        AppHost.post("/admin/push", "deviceid", LKApp.instance.settings.deviceId, "xml",
                "<lkkast><msgtype>DEVICE_REG_STATUS</msgtype><regstatus>1</regstatus><statusmsg>Approved</statusmsg></lkkast>");
        Activity reopened = AppHost.nextScreen(5000);
        assertEquals(PendingActivity.class, reopened.getClass());
        // The screen after the reopened pending screen must be the intro help.
        assertEquals(FirstScreenIntroHelp.class, AppHost.nextScreen(3000).getClass());
        assertTrue(reopened.isFinishing());
        assertEquals(1, LKApp.instance.settings.registrationStatus);
    }
}
