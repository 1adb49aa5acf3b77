/*
 * Runs the e-mail gate end to end under a deployment that demands an address. The app starts on
 * the verification screen, an address is sent, and the code is read back from the backend's log. A
 * code that differs from it must be refused with a toast and leave the address unverified. The
 * mailed code must then move the app to the intro screen and be saved in the settings.
 */
package com.telbeto.limekast.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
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

/** Job 6: the e-mail gate; the code the backend mailed (read from its log) verifies the address. */
@RunWith(RobolectricTestRunner.class)
public class EmailVerificationActivityTest {

    @BeforeClass
    public static void emailDeployment() throws Exception {
        // Set before any test starts the app, so the start-up routing sees the requirement.
        AppHost.settings("emailreq", "1");
    }

    @AfterClass
    public static void resetDeployment() throws Exception {
        // With no arguments the deployment asks for nothing again, so later test classes are not
        // routed through this gate.
        AppHost.settings();
    }

    @Test
    public void wrongCodeIsRefusedAndTheMailedCodeVerifies() throws Exception {
        Activity screen = AppHost.startApp();
        assertEquals(EmailVerificationActivity.class, screen.getClass());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ev_skip).getVisibility());

        ((EditText) screen.findViewById(R.id.ev_email)).setText("ada@example.org");
        screen.findViewById(R.id.ev_send).performClick();
        // The code field appears only after the backend answers the send, so the log is read only
        // after this wait.
        assertTrue(AppHost.waitFor(() -> screen.findViewById(R.id.ev_codelayout).getVisibility() == View.VISIBLE, 5000));
        // The regular expression's group captures the digits of the code mailed to this address.
        String code = AppHost.fromBackendLog("mail to ada@example.org: your verification code is (\\d+)");

        EditText codeField = (EditText) screen.findViewById(R.id.ev_code);
        // A wrong code that is sure to differ: "1234", or "4321" when the mailed code happens to
        // be "1234".
        codeField.setText(code.equals("1234") ? "4321" : "1234");
        // Clears earlier toasts so the latest one can only come from this click.
        ShadowToast.reset();
        screen.findViewById(R.id.ev_verify).performClick();
        assertTrue(AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5000));
        assertEquals(screen.getString(R.string.vw_code_wrong), ShadowToast.getTextOfLatestToast());
        assertFalse(LKApp.instance.settings.emailVerified);

        codeField.setText(code);
        screen.findViewById(R.id.ev_verify).performClick();
        assertEquals(FirstScreenIntroHelp.class, AppHost.nextScreen(5000).getClass());
        // Reloading from storage checks that the address and the flag were saved, not only set in
        // memory.
        LKApp.instance.settings.load();
        assertEquals("ada@example.org", LKApp.instance.settings.emailId);
        assertTrue(LKApp.instance.settings.emailVerified);
    }
}
