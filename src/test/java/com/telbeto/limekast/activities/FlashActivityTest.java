package com.telbeto.limekast.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlashActivityTest {

    @Test
    public void firstLaunchRoutesToIntroHelp() {
        FlashActivity flash = Robolectric.buildActivity(FlashActivity.class).setup().get();

        Intent next = shadowOf(flash).getNextStartedActivity();
        assertEquals(FirstScreenIntroHelp.class.getName(), next.getComponent().getClassName());
        assertTrue(flash.isFinishing());
    }
}
