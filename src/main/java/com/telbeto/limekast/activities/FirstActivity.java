/*
 * Screen for verifying the mobile number before the app moves on. onCreate builds a
 * MobileVerification over the sms_body view with this activity as its ProfileCallback, and the
 * outcome arrives in onVerificationResult. A successful result, the skip button and back all route
 * the same way. A FromPending launch marks verification as handled and resumes the pending action.
 * Otherwise a LIMEKAST app type opens SearchActivity with isFromIntro, and any other type opens
 * HomeActivity on the SubscribedChannel fragment.
 */
package com.telbeto.limekast.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.telbeto.limekast.R;
import com.telbeto.limekast.activities.base.BaseActivity;
import com.telbeto.limekast.callbacks.ProfileCallback;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.views.MobileVerification;

public class FirstActivity extends BaseActivity  implements ProfileCallback {
  /**
   * Set to this in onCreate. The skip handler, hideKeyboard and the MobileVerification callback
   * all read it, so it must be assigned before they run.
   */
  public Activity activity;

  @Override
  public void onVerificationResult(boolean verified) {
    // A failed verification does nothing and leaves the screen as it is.
    if (verified) {

      // When opened with FromPending, the screen records the verification as handled, persists it,
      // closes and the start-up routing goes on.
      if(getIntent().getBooleanExtra("FromPending", false)){

        LKApp.instance.settings.verificationHandled = true;
        LKApp.instance.settings.update();
        LKApp.instance.settings.resumePendingAction();
        finish();
        return;
      }

      if(LKApp.instance.settings.appType.equals("LIMEKAST")){
        openSearch();
      } else{
        Intent i = new Intent(activity, HomeActivity.class);
        i.putExtra("FragmentToPlace", "SubscribedChannel");
        startActivity(i);
        finish();
      }

    }
  }

  public void hideKeyboard(){
    // With no focused view there is no window token to pass, so the keyboard is left alone.
    View view_focus = activity.getCurrentFocus();
    if (view_focus != null) {
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(view_focus.getWindowToken(),0);
    }
  }

  public void setupSkipButton() {

    final View skipButton = findViewById(R.id.a_set_skip);
    skipButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(LKApp.instance.settings.appType.equals("LIMEKAST")){
          openSearch();
        } else{
          Intent i = new Intent(activity, HomeActivity.class);
            i.putExtra("FragmentToPlace", "SubscribedChannel");
            activity.startActivity(i);
            activity.finish();
        }
      }
    });
  }

  void openSearch(){
    Intent intent = new Intent(getApplicationContext(), SearchActivity.class);
    intent.putExtra("isFromIntro", true);
    startActivity(intent);
    finish();
  }

  @Override
  public void onBackPressed() {
    if(getIntent().getBooleanExtra("FromPending", false)){

      // The flag is set in memory here; resumePendingAction stores it before routing on.
      LKApp.instance.settings.verificationHandled = true;
      LKApp.instance.settings.resumePendingAction();
      finish();
      return;
    }
    if(LKApp.instance.settings.appType.equals("LIMEKAST")){
      openSearch();
    } else{
      Intent i = new Intent(activity, HomeActivity.class);
        i.putExtra("FragmentToPlace", "SubscribedChannel");
        activity.startActivity(i);
        activity.finish();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Cleared before super.onCreate, so it is already false when the base class's onCreate runs.
    LKApp.launchFlag = false;
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_first);
    activity = this;

    Toolbar toolbar = (Toolbar) findViewById(R.id.a_fa_toolbar);
    setSupportActionBar(toolbar);
    toolbar.setLogo(R.drawable.logoblue);

    getSupportActionBar().setTitle("");
    ( (TextView) findViewById(R.id.a_fa_toolbar_title)).setText(LKApp.instance.settings.appName + " - Mobile Verification");


    setupSkipButton();

    hideKeyboard();

    MobileVerification mv = new MobileVerification(this, findViewById(R.id.sms_body), (ProfileCallback) activity);
    mv.bindListeners();

    // Only the skip button is removed when verification is mandatory; onBackPressed still routes
    // the user on.
    if(LKApp.instance.settings.mandatoryVerification){
      findViewById(R.id.a_set_skip).setVisibility(View.GONE);
    }

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    if (id == R.id.action_settings) {
      return true;
    }

    return super.onOptionsItemSelected(item);
  }
}
