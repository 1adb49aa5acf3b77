/*
 * Shows channel details in a swipeable pager, lets the user share the visible channel through a
 * chooser, and returns a result to the caller on leaving. onCreate takes the channel list, start
 * position, server channel id and requester name from the launching intent and passes them to
 * SubscribePagerAdapter. Back and the toolbar up button both go through finishWithResult. Both are
 * held off with a brief toast while LKApp.subscriptionInProgress is set.
 */
package com.telbeto.limekast.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.telbeto.limekast.R;
import com.telbeto.limekast.activities.base.BaseActivity;
import com.telbeto.limekast.adapters.SubscribePagerAdapter;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.core.RegistrationClient;
import com.telbeto.limekast.models.ChannelInfo2;
import com.telbeto.limekast.views.LKViewPager;

import java.util.ArrayList;

public class SubscribeActivity extends BaseActivity {

    SubscribePagerAdapter pagerAdapter;
    LKViewPager pager;
    ArrayList<ChannelInfo2> items;
    Typeface iconTypeface;

    /**
     * Set to a new empty Bundle in onCreate. It is public, and whatever it holds when
     * finishWithResult runs is put into the result intent.
     */
    public Bundle resultBundle;
    public String requestFrom;
    public String title = "";

    /**
     * Assigned when the instance is constructed, before onCreate, so LKApp.instance must already
     * be set at that point.
     */
    public RegistrationClient preferences = LKApp.instance.settings;

    public void setupShareButton (){
        Button share = (Button) findViewById(R.id.a_cv_share_button);
        share.setTypeface(iconTypeface);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareSubscription();
            }
        });
    }

    void shareSubscription() {
        // The pager's current page index is used directly as an index into items. For a channel
        // named News, the text reads "Have you subscribed to 'News' channel on", then the app
        // name, then "yet?", a blank line and the deep-link line.
        ChannelInfo2 selected = items.get(pager.getCurrentItem());

        String message = "Have you subscribed to '" + selected.channelName + "' channel on " + preferences.appName + " yet?";
        String shareLink = "Tap here to subscribe " + getString(R.string.config_deeplinkurl) + selected.deepLinkCode;

        message += "\n\n" + shareLink;

        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
        sharingIntent.setType("text/plain");
        startActivity(Intent.createChooser(sharingIntent, "Share using"));
    }

    public void finishWithResult() {
        Intent resultIntent = new Intent();
        resultIntent.putExtras(resultBundle);
        resultIntent.putExtra("requestFrom", requestFrom);
        // The caller receives RESULT_FIRST_USER rather than RESULT_OK, together with
        // resultBundle's entries and the requestFrom value it originally sent.
        setResult(RESULT_FIRST_USER, resultIntent);
        finish();
    }
    @Override
    public void onBackPressed() {
        if (!LKApp.subscriptionInProgress) {
            finishWithResult();
        } else {
            final Toast toast = Toast.makeText(this, "Your request is in progress, please wait.", Toast.LENGTH_SHORT);
            toast.show();

            // The toast is cut short after 500 ms, well before LENGTH_SHORT would end, and the
            // activity stays open.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    toast.cancel();
                }
            }, 500);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resultBundle = new Bundle();

        setContentView(R.layout.activity_subscribe);
        iconTypeface = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");

        Intent intent = getIntent();
        long serverChannelId = intent.getLongExtra("serverChannelID", 0);
        int currentPosition = intent.getIntExtra("position", 0);
        requestFrom = intent.getStringExtra("requestFrom");
        // The toolbar title shows the requester name from the intent. It is drawn in a custom
        // TextView because the action bar's own title is blanked below.
        title = requestFrom;

        items = (ArrayList<ChannelInfo2>) intent.getSerializableExtra("SearchArrayList");

        pager = (LKViewPager) findViewById(R.id.a_Subscribe_pager);

        pagerAdapter = new SubscribePagerAdapter(getSupportFragmentManager(), this, items, serverChannelId, currentPosition);

        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(currentPosition, true);

        Toolbar toolbar = (Toolbar) findViewById(R.id.a_subscribe_toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        preferences.setActivity(this);
        Button share = (Button) findViewById(R.id.a_cv_share_button);
        share.setTypeface(iconTypeface);

        // This local TextView shadows the title field, so the field has to be read as this.title.
        TextView title = (TextView) findViewById(R.id.a_cv_toolbar_title);
        title.setText(this.title);

        // The button is always styled, but a click handler is attached only when the config flag
        // equals "1".
        if (getString(R.string.config_enablechannelshare).equals("1")) {
            setupShareButton();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        // The settings item goes straight to the default handling without any result logic.
        if (id == R.id.action_settings) {
            return super.onOptionsItemSelected(item);
        }

        switch (item.getItemId()) {
            case android.R.id.home:
            if (LKApp.subscriptionInProgress) {
                final Toast toast = Toast.makeText(this, "Your request is in progress, please wait.", Toast.LENGTH_SHORT);
                toast.show();

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toast.cancel();
                    }
                }, 500);
                // Returning false leaves the activity open until the subscription request
                // finishes.
                return false;
            }

            finishWithResult();
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
