/*
 * Checks the About screen reached through the shared Settings helpers: the version text must join
 * the manifest's version code with the buildVertion string resource, and the powered-by line must
 * be visible.
 */
package com.telbeto.limekast.activities;

import static com.telbeto.limekast.activities.SettingListActivityTest.openRow;
import static com.telbeto.limekast.activities.SettingListActivityTest.openSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.telbeto.limekast.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Needs the stand-ins (stubs/run). */
@RunWith(RobolectricTestRunner.class)
public class SettingAboutActivityTest {

    @Test
    public void showsTheVersionOfTheManifestAndThePoweredByLine() throws Exception {
        Activity about = openRow(openSettings(), 6);
        // The expected text is built from the package's own version code, not a fixed number, so
        // the assertion follows whatever the manifest declares.
        int build = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionCode;

        assertTrue(build > 0);
        // showbuildVertion is not 0: the long form; config_showpowerdby is 1: the line shows
        assertEquals("Version-3.16:" + build + "\nBuild " + about.getString(R.string.buildVertion),
                ((TextView) about.findViewById(R.id.sa_version)).getText().toString());
        assertEquals(View.VISIBLE, about.findViewById(R.id.sa_poweredby).getVisibility());
    }
}
