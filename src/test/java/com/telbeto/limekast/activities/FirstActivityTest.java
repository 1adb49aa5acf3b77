/*
 * Checks mobile-number verification under a deployment that requires it. With the device on a
 * Swiss network, the app requests an SMS for 5550101 with country code 41, and the code is taken
 * from the backend's log. A different code must be refused with a toast and leave the user id at
 * 0. The real code is sent in the background; the next screen then opens, and the settings hold
 * the number and a verification status of 1.
 */
package com.telbeto.limekast.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import com.telbeto.limekast.AppHost;
import com.telbeto.limekast.R;
import com.telbeto.limekast.core.LKApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 4: the mobile number is verified with the SMS code the backend sent (read from its log). */
@RunWith(RobolectricTestRunner.class)
public class FirstActivityTest {

    @BeforeClass
    public static void mobileDeployment() throws Exception {
        // Set before the app starts, so start-up routes to the mobile screen.
        AppHost.settings("mobilereq", "1");
    }

    @AfterClass
    public static void resetDeployment() throws Exception {
        // Restores the deployment that asks for nothing, for the test classes that follow.
        AppHost.settings();
    }

    @Test
    public void wrongCodeIsRefusedAndTheSentCodeVerifies() throws Exception {
        // the host's part: the device is on a Swiss network, which pre-sets the country
        shadowOf((TelephonyManager) LKApp.instance.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("ch");
        Activity screen = AppHost.startApp();
        assertEquals(FirstActivity.class, screen.getClass());
        ((EditText) screen.findViewById(R.id.a_set_name)).setText("Ada Lovelace");
        ((EditText) screen.findViewById(R.id.a_set_mobnumber)).setText("5550101");
        screen.findViewById(R.id.a_set_verifymobbutton).performClick();
        // 41 is the calling code the "ch" network must produce for the number; the group captures
        // the code's digits.
        String pattern = "SMS to 41 5550101: Your LimeKast verification code is (\\d+)\\.";
        assertTrue(AppHost.waitFor(() -> screen.findViewById(R.id.a_set_smscodelayout).getVisibility() == View.VISIBLE, 5000));
        String code = AppHost.fromBackendLog(pattern);

        EditText codeField = (EditText) screen.findViewById(R.id.a_set_smscode);
        // A wrong code that is sure to differ: "1234", or "4321" when the sent code is "1234".
        codeField.setText(code.equals("1234") ? "4321" : "1234");
        // Clears earlier toasts so the latest one can only answer this click.
        ShadowToast.reset();
        screen.findViewById(R.id.a_set_sendcodetoserver).performClick();
        // Waits at most 2 seconds; if no toast comes, the next assertion fails on null.
        AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 2000);
        assertEquals(screen.getString(R.string.toast_vcodenotmatch), ShadowToast.getTextOfLatestToast());
        // A refused code leaves the user id at 0.
        assertEquals(0, LKApp.instance.settings.userId);

        codeField.setText(code);
        screen.findViewById(R.id.a_set_sendcodetoserver).performClick();
        // the code goes to the server off the main thread: the tap returns before the answer
        assertEquals(0, LKApp.instance.settings.verificationStatus);
        // nextScreen waits up to 3 seconds for the screen that opens once the server accepts; only
        // then are the saved number and status checked.
        assertNotNull(AppHost.nextScreen(3000));
        assertEquals("5550101", LKApp.instance.settings.profile.mobile);
        assertEquals(1, LKApp.instance.settings.verificationStatus);
    }
}
