package com.telbeto.limekast.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.telbeto.limekast.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Needs the stand-ins (stubs/run). */
@RunWith(RobolectricTestRunner.class)
public class FlashActivityTest {

    @Test
    public void firstLaunchRoutesToIntroHelpOnceRegistered() throws Exception {
        FlashActivity flash = Robolectric.buildActivity(FlashActivity.class).setup().get();

        Activity next = AppHost.nextScreen(10000);
        assertEquals(FirstScreenIntroHelp.class, next.getClass());
        assertTrue(flash.isFinishing());
    }
}
