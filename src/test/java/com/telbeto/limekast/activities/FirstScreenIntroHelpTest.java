/*
 * Starts the app under the default deployment, waits for login, and checks that the intro pager
 * holds three pages. On the last page the skip button must read as Done while the intro state is
 * still 0, and pressing it opens FirstActivity.
 */
package com.telbeto.limekast.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.Button;

import com.telbeto.limekast.AppHost;
import com.telbeto.limekast.R;
import com.telbeto.limekast.core.LKApp;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3: the first-run intro shows the server's pages (pushed after login) and ends with Done. */
@RunWith(RobolectricTestRunner.class)
public class FirstScreenIntroHelpTest {

    @BeforeClass
    public static void openDeployment() throws Exception {
        // A deployment that asks for nothing, so no gate screen comes before the intro.
        AppHost.settings();
    }

    @Test
    public void introShowsTheServersPagesAndDoneGoesOn() throws Exception {
        Activity intro = AppHost.startApp();
        // The page count is read only after login, since the pages come from the server.
        AppHost.waitForLogin();
        ViewPager pager = (ViewPager) intro.findViewById(R.id.ih_pager);
        assertEquals(3, pager.getAdapter().getCount());

        // Jumps to the last page (index 2) without animation, where the skip button is expected to
        // read Done.
        pager.setCurrentItem(2, false);
        Button done = (Button) intro.findViewById(R.id.ih_skip);
        assertEquals(intro.getString(R.string.intro_help_done_btn), done.getText().toString());
        assertEquals(0, LKApp.instance.settings.introState);

        done.performClick();
        assertEquals(FirstActivity.class, AppHost.nextScreen(3000).getClass());
    }
}
