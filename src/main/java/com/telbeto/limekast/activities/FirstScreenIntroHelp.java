/*
 * Pages through the intro screens with a row of dot indicators, then sends the user on. The
 * pager's scroll listener marks the settled page's dot. On the last page it turns the skip button
 * into a done button and stores intro state 0 through ConfigLoader and in the cached settings.
 * Skip (when IntroStatusChecker.check() is false) and back both route on. A verificationStatus of
 * 1 goes to SearchActivity with isFromIntro, and anything else goes to FirstActivity through
 * finishIntro; each stores intro state 0 first. A LKAPP.UI.CHANGE broadcast refreshes the pages
 * and rebuilds the dots.
 */
package com.telbeto.limekast.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telbeto.limekast.R;
import com.telbeto.limekast.activities.base.BaseActivity;
import com.telbeto.limekast.adapters.IntroPagerAdapter;
import com.telbeto.limekast.core.ConfigLoader;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.media.IntroStatusChecker;
import com.joanzapata.iconify.widget.IconTextView;

public class FirstScreenIntroHelp extends BaseActivity {

  public Activity activity;

  ViewPager pager;
  IntroPagerAdapter pagerAdapter;
  /**
   * One dot per pager page, in page order; rebuilt whenever the page count changes.
   */
  IconTextView[] dots;

  void createDots(int number){
    dots = new IconTextView[number];
    LinearLayout scrollBarView = ( LinearLayout) findViewById(R.id.ih_scroller);
    LinearLayout.LayoutParams dotLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
    // 12 dp of horizontal padding, converted to pixels for the screen's density.
    int dotPadding = LKApp.instance.dpToPixels(12);

    for(int i=0; i< number; i++){
      dots[i] = new IconTextView(this);
      dots[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
      dots[i].setPadding(dotPadding, 0, dotPadding, 0);

      // {fa-circle-o} is Iconify's hollow circle; selectDot swaps it for the filled {fa-circle} on
      // the current page.
      dots[i].setText("{fa-circle-o}");


      // From Android M the two-argument getColor with a theme is used; earlier versions only have
      // the single-argument form.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        dots[i].setTextColor(getResources().getColor(R.color.green, null));
      } else {
        dots[i].setTextColor(getResources().getColor(R.color.green));
      }

      scrollBarView.addView(dots[i], dotLayout);
    }

  }

  void selectDot(int position){
    if(dots != null) {
      // Positions outside the dots leave them unchanged. Example: with three dots, position 1
      // gives hollow, filled, hollow.
      if (position >= dots.length || position < 0){
        return;
      }
      for(int i=0; i<dots.length; i++){
        if(i == position){

          dots[i].setText( "{fa-circle}");
        } else {
          dots[i].setText( "{fa-circle-o}");
        }
      }
    }
  }

  public void setupPageListener(){

    pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
      @Override
      public void onPageScrolled(int position,float positionOffset,int positionOffsetPixels){
        // An offset of 0 means the pager rests exactly on position, so the dots change only once a
        // page has settled, not during a drag.
        if(positionOffset == 0){

          selectDot(position);
          // The last page has index getCount()-1, for example 3 of 4 pages. Reaching it flips the
          // button to the done label and writes intro state 0, and this repeats each time that
          // page settles again.
          if(position == pagerAdapter.getCount()-1){
            Button doneButton = ( Button) findViewById(R.id.ih_skip);
            doneButton.setText(getString(R.string.intro_help_done_btn));
            introDone = true;

            // The state is written to ConfigLoader and to the cached LKApp settings together, so
            // the stored value and the in-memory one agree.
            ConfigLoader loader = new ConfigLoader(getApplicationContext());
            loader.setIntroState(0);
            LKApp.instance.settings.introState = 0;
          }
        }


      }


      @Override public void onPageSelected(int position){}
      @Override public void onPageScrollStateChanged(int state){}
    });



  }

  public void setupSkipButton() {

    final Button skipButton = ( Button) findViewById(R.id.ih_skip);
    skipButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        IntroStatusChecker checker = new IntroStatusChecker(activity);

        // When check() returns true the button does nothing here.
        if(!checker.check()){

          if(LKApp.instance.settings.verificationStatus == 1){

            ConfigLoader loader = new ConfigLoader(activity);
            loader.setIntroState(0);
            LKApp.instance.settings.introState = 0;

            Intent intent = new Intent(activity, SearchActivity.class);
            intent.putExtra("isFromIntro", true);
            startActivity(intent);
            finish();

          } else{

            finishIntro();
          }

        }

      }
    });
  }

  public void finishIntro(){
    ConfigLoader loader = new ConfigLoader(this);
    loader.setIntroState(0);
    LKApp.instance.settings.introState = 0;

      Intent i = new Intent(this, FirstActivity.class);
      startActivity(i);
      finish();
  }

  @Override
  public void onBackPressed() {

    if(LKApp.instance.settings.verificationStatus == 1){
      ConfigLoader loader = new ConfigLoader(activity);

      loader.setIntroState(0);

      // Update cache value
      LKApp.instance.settings.introState = 0;
      Intent intent = new Intent(activity, SearchActivity.class);
      intent.putExtra("isFromIntro", true);
      startActivity(intent);
      finish();

    } else{

      finishIntro();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_first_screen_intro_help);
    activity = this;

    Toolbar toolbar = (Toolbar) findViewById(R.id.ih_toolbar);
    setSupportActionBar(toolbar);
    toolbar.setLogo(R.drawable.logoblue);

    getSupportActionBar().setTitle("");
    ( (TextView) findViewById(R.id.ih_toolbar_title)).setText(LKApp.instance.settings.appName);

    pager = ( ViewPager) findViewById(R.id.ih_pager);
    pagerAdapter=new IntroPagerAdapter(getSupportFragmentManager(), this);
    pager.setAdapter(pagerAdapter);
    setupPageListener();

    createDots(pagerAdapter.getCount());
    selectDot(0);
    setupSkipButton();

    // The server's intro pages arrive with APP_SETTINGS after the first login: shown once stored.
    toggleReceiver(introChanged, new IntentFilter("LKAPP.UI.CHANGE"), true);
  }

  /**
   * Runs when the pages change. The adapter is told to refresh, and the old dots are removed
   * before createDots; otherwise the new row would be appended after them. The current pager item
   * is then marked again.
   */
  final BroadcastReceiver introChanged = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      pagerAdapter.notifyDataSetChanged();
      ((LinearLayout) findViewById(R.id.ih_scroller)).removeAllViews();
      createDots(pagerAdapter.getCount());
      selectDot(pager.getCurrentItem());
    }
  };

  @Override
  protected void onDestroy() {
    // Pairs with the toggleReceiver call in onCreate for the same receiver.
    toggleReceiver(introChanged, true);
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return super.onOptionsItemSelected(item);
  }

  /**
   * Set true the first time the last page settles; nothing here sets it back.
   */
  public boolean introDone = false;
}
