/*
 * Shows the device's Firebase Cloud Messaging registration token in an editable text field so it
 * can be read or copied.
 */
package com.telbeto.limekast.activities;

import android.os.Bundle;
import android.widget.EditText;

import com.telbeto.limekast.R;
import com.telbeto.limekast.activities.base.BaseActivity;
import com.google.firebase.iid.FirebaseInstanceId;

public class TempActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_temp);

        EditText et = (EditText) findViewById(R.id.token);
        // getToken returns null until a token has been issued, which leaves the field empty.
        et.setText(FirebaseInstanceId.getInstance().getToken());
    }
}
