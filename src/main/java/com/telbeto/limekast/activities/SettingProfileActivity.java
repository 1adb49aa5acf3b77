package com.telbeto.limekast.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.telbeto.limekast.R;
import com.telbeto.limekast.activities.base.BaseActivity;
import com.telbeto.limekast.callbacks.ProfileCallback;
import com.telbeto.limekast.views.MobileVerification;

/**
 * The profile setting of a user who has no verified number yet: the mobile verification form of
 * the first screen (name, country, number, SMS code), without its skip. The screen closes once the
 * number is verified.
 */
public class SettingProfileActivity extends BaseActivity implements ProfileCallback {

    @Override
    public void onVerificationResult(boolean verified) {
        if (verified) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first);
        Toolbar toolbar = (Toolbar) findViewById(R.id.a_fa_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((TextView) findViewById(R.id.a_fa_toolbar_title)).setText(R.string.title_activity_setting_profile);
        findViewById(R.id.a_set_skip).setVisibility(View.GONE);

        new MobileVerification(this, findViewById(R.id.sms_body), this).bindListeners();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
