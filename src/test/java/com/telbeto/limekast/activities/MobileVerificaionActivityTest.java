package com.telbeto.limekast.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.telbeto.limekast.AppHost;
import com.telbeto.limekast.R;
import com.telbeto.limekast.core.ConfigLoader;
import com.telbeto.limekast.core.LKApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 5: a deployment whose mandatory mobile verification also asks for the profile's custom
 * fields; once the fields are known (pushed after login) the profile screen takes name, number and
 * fields, and the SMS code the backend sent.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileVerificaionActivityTest {

    @BeforeClass
    public static void deployment() throws Exception {
        AppHost.settings("mobilereq", "1", "mobilemandatory", "1", "fields", "1,2");
    }

    @AfterClass
    public static void resetDeployment() throws Exception {
        AppHost.settings();
    }

    @Test
    public void profileWithCustomFieldsIsVerifiedAndSent() throws Exception {
        shadowOf((TelephonyManager) LKApp.instance.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("ch");
        Activity first = AppHost.startApp();
        assertTrue(AppHost.waitForLogin());
        first.onBackPressed();   // mandatory: the gate comes back, now with the fields
        Activity screen = AppHost.nextScreen(3000);
        assertEquals(MobileVerificaionActivity.class, screen.getClass());

        ((EditText) screen.findViewById(R.id.name)).setText("Grace Hopper");
        ((EditText) screen.findViewById(R.id.a_set_mobnumber)).setText("5550102");
        TableLayout fields = (TableLayout) screen.findViewById(R.id.extraProfileInfo);
        ((EditText) ((TableRow) fields.getChildAt(1)).getChildAt(0)).setText("Navy");
        ((EditText) ((TableRow) fields.getChildAt(3)).getChildAt(0)).setText("Arlington");
        screen.findViewById(R.id.mv_submit).performClick();

        assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 5000));
        String code = AppHost.fromBackendLog("SMS to 41 5550102: Your LimeKast verification code is (\\d+)\\.");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertEquals(FirstScreenIntroHelp.class, AppHost.nextScreen(5000).getClass());
        assertEquals("Grace Hopper", LKApp.instance.settings.profile.fullName);
        assertEquals("Navy", new ConfigLoader(screen).getProfileExtraInfos(1).get(0).value);
        assertTrue(AppHost.waitFor(() -> "[{\"field_id\":1,\"field_value\":\"Navy\"},{\"field_id\":2,\"field_value\":\"Arlington\"}]"
                .equals(AppHost.fromBackendLog("fields of \\S+: (.*)")), 5000));
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
