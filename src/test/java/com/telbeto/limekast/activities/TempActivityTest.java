/*
 * Starts the app, then opens the debug screen directly and checks that its token field shows the
 * Firebase push token and that its text can be selected for copying.
 */
package com.telbeto.limekast.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;
import com.telbeto.limekast.AppHost;
import com.telbeto.limekast.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TempActivityTest {

    /** The debug screen: nothing in the app starts it; a developer does, as this test does. */
    @Test
    public void showsThePushTokenInACopyableField() throws Exception {
        AppHost.startApp();
        // The screen is built after the app start; an empty field fails the first check before the
        // token is compared.
        EditText token = Robolectric.buildActivity(TempActivity.class).setup().get().findViewById(R.id.token);

        assertFalse(token.getText().toString().isEmpty());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), token.getText().toString());
        assertTrue(token.isTextSelectable());
    }
}
