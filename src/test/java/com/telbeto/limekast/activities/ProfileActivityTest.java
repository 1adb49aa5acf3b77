/*
 * With a required role and only role 1 on offer, the app opens the role chooser, which moves on
 * within 20 s to ProfileActivity and finishes itself. The assertions check that role 1 is stored
 * and that the profile's form id is 501.
 */
package com.telbeto.limekast.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.telbeto.limekast.AppHost;
import com.telbeto.limekast.core.LKApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7: with one role on offer it is assigned without asking, and its profile form opens. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    @BeforeClass
    public static void oneRoleDeployment() throws Exception {
        AppHost.settings("rolereq", "1", "roles", "1");
    }

    @AfterClass
    public static void resetDeployment() throws Exception {
        AppHost.settings();
    }

    @Test
    public void theOnlyRoleIsAssignedAndItsFormAsked() throws Exception {
        Activity chooser = AppHost.startApp();
        assertEquals(UserAppRoleChooserActivity.class, chooser.getClass());

        Activity profile = AppHost.nextScreen(20000);
        assertEquals(ProfileActivity.class, profile.getClass());
        assertTrue(chooser.isFinishing());
        assertEquals(1, LKApp.instance.settings.userRoleId);
        assertEquals(501, LKApp.instance.settings.profile.formId);
    }
}
