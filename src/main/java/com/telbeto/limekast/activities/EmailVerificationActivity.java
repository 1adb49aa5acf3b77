/*
 * Hosts an EmailVerificationView and closes when that view reports back, depending on how the
 * screen was launched. onCreate decides whether skipping is offered: only a FromPending launch can
 * skip, and only when settings.mandatoryEmailVerification is false. The activity registers itself
 * as the view's callback, so the result arrives in onEmailVerified.
 */
package com.telbeto.limekast.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.telbeto.limekast.R;
import com.telbeto.limekast.activities.base.BaseActivity;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.views.EmailVerificationView;

public class EmailVerificationActivity extends BaseActivity
    implements EmailVerificationView.EmailVerificationListener {
  @Override
  public void onEmailVerified(boolean verified) {

    // The verified flag is not inspected. Only the FromPending and fromSubscribe launches close
    // the screen; FromPending also persists verificationHandled and routes on.
    if(getIntent().getBooleanExtra("FromPending", false)){

      LKApp.instance.settings.verificationHandled = true;
      LKApp.instance.settings.resumePendingAction();
      finish();
      return;

    }
    if(getIntent().getBooleanExtra("fromSubscribe", false)){

     finish();
      return;

    }

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_email_verification);

    Toolbar toolbar = (Toolbar) findViewById(R.id.a_h_toolbar);
    setSupportActionBar(toolbar);

    setSupportActionBar(toolbar);

    getSupportActionBar().setDisplayShowHomeEnabled(true);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    getSupportActionBar().setElevation(0);

    getSupportActionBar().setTitle("");
    ( (TextView) findViewById(R.id.a_h_toolbar_title)).setText(R.string.verify_email);

    EmailVerificationView emailVerification = (EmailVerificationView) findViewById(R.id.emailVerification);

    if(getIntent().getBooleanExtra("FromPending", false)){

      emailVerification.setCanskip(!LKApp.instance.settings.mandatoryEmailVerification);

    } else {
      emailVerification.setCanskip(false);
    }

    emailVerification.setCallBack(this);

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {

      // The toolbar's up arrow just finishes, so no pending action is resumed and
      // verificationHandled is left unchanged.
      case android.R.id.home:
        // app icon in action bar clicked; close
        finish();
        break;

      default:
        break;
    }

    return super.onOptionsItemSelected(item);
  }
}
