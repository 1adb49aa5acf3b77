/*
 * Runs a deployment whose registration asks for one of roles 1 and 2, and checks that the chosen
 * role is stored and opens its profile form, and that saving the form leads to the intro help
 * screen. The deployment settings are reset after the class, so later classes start from the
 * default.
 */
package com.telbeto.limekast.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.telbeto.limekast.AppHost;
import com.telbeto.limekast.R;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.media.JsBridge;
import com.telbeto.limekast.views.FormView;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 7: a deployment that asks for a role out of two; the chosen role's profile form is then a
 * gate of its own. Robolectric runs no JavaScript: the test plays the form page through JsBridge.
 */
@RunWith(RobolectricTestRunner.class)
public class UserAppRoleChooserActivityTest {

    @BeforeClass
    public static void roleDeployment() throws Exception {
        AppHost.settings("rolereq", "1", "roles", "1,2");
    }

    @AfterClass
    public static void resetDeployment() throws Exception {
        AppHost.settings();
    }

    @Test
    public void chosenRoleAndItsProfileFormOpenTheApp() throws Exception {
        Activity chooser = AppHost.startApp();
        assertEquals(UserAppRoleChooserActivity.class, chooser.getClass());
        ListView roles = (ListView) chooser.findViewById(R.id.list);
        // The roles arrive after the start, so the list is awaited until it holds both.
        assertTrue(AppHost.waitFor(() -> roles.getAdapter().getCount() == 2, 15000));

        // Position 1 is the second role, whose id 2 is then stored as userRoleId.
        roles.performItemClick(null, 1, 1);   // "Volunteer", whose form is 502
        Activity profile = AppHost.nextScreen(5000);
        assertEquals(ProfileActivity.class, profile.getClass());
        assertEquals(2, LKApp.instance.settings.userRoleId);

        profile.findViewById(R.id.profile_save).performClick();
        // The form view's private bridge field is read by reflection so the test can make the
        // page's calls itself: validation passed, then the form data as XML.
        Field bridgeField = FormView.class.getDeclaredField("bridge");
        bridgeField.setAccessible(true);
        JsBridge page = (JsBridge) bridgeField.get(profile.findViewById(R.id.profile_form));
        page.getDataValidation(true);
        AppHost.waitFor(() -> true, 0);
        page.getData("<data><skills>first aid</skills><availability>weekends</availability></data>");

        assertEquals(FirstScreenIntroHelp.class, AppHost.nextScreen(5000).getClass());
        // The backend logs the submitted form with its id, 502, so matching first aid there shows
        // the data was saved.
        assertTrue(AppHost.waitFor(() -> AppHost.fromBackendLog("profile form 502 of \\S+: (.*first aid.*)") != null, 5000));
    }
}
