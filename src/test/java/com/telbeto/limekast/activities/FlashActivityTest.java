package com.telbeto.limekast.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.telbeto.limekast.AppHost;
import com.telbeto.limekast.core.LKApp;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2, the start-up routing, against the stand-ins (stubs/run). */
@RunWith(RobolectricTestRunner.class)
public class FlashActivityTest {

    /** Before the app starts, which registers the device: a deployment that asks for nothing. */
    @BeforeClass
    public static void openDeployment() throws Exception {
        AppHost.settings();
    }

    @Test
    public void firstLaunchRoutesToIntroHelpOnceRegistered() throws Exception {
        Activity first = AppHost.startApp();

        assertEquals(FirstScreenIntroHelp.class, first.getClass());
        assertTrue(LKApp.instance.settings.isRegistered());
    }
}
