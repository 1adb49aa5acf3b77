/*
 * Lists the channels stored locally and, on a tap, opens the right compose or chat screen for that
 * channel's type, then closes. onCreate builds the list from a ConfigLoader cursor and then
 * records whether the launching intent was an ACTION_SEND share. The share is held in a public
 * static field that stays after this activity closes. Taps do nothing but warn while the mobile
 * number is unverified.
 */
package com.telbeto.limekast.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telbeto.limekast.R;
import com.telbeto.limekast.activities.base.BaseActivity;
import com.telbeto.limekast.adapters.ComposeAdapter;
import com.telbeto.limekast.core.ConfigLoader;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.core.RegistrationClient;
import com.telbeto.limekast.models.ComposeItem;

import java.util.ArrayList;

public class NewKastListActivity extends BaseActivity {
    /**
     * Static, so a captured share intent stays reachable after this activity finishes;
     * captureShareIntent resets it to null on each run.
     */
    public static Intent shareIntent;
    public Activity activity;
    RegistrationClient appState;

    /**
     * Reads LKApp.instance.settings at construction, so LKApp.instance must be set before this
     * activity is created.
     */
    public NewKastListActivity() {
        activity = this;
        appState = LKApp.instance.settings;
    }

    /**
     * Keeps the launching intent only if it is ACTION_SEND with a non-null MIME type; any other
     * launch clears an earlier share.
     */
    public void captureShareIntent() {
        shareIntent = null;
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            String type = intent.getType();
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                shareIntent = intent;
            }
        }

    }

    /**
     * Turns each cursor row into a ComposeItem in cursor order. The count check stops the do-while
     * from reading an empty cursor, and the cursor is closed in both cases.
     */
    public ArrayList<ComposeItem> loadChannels() {
        ArrayList<ComposeItem> channelsComposeItems = new ArrayList<ComposeItem>();
        ConfigLoader configLoader = new ConfigLoader(this);
        Cursor cursor = configLoader.getChannels();
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            ComposeItem tempItem = null;
            do {
                tempItem = new ComposeItem(cursor.getString(cursor.getColumnIndexOrThrow("ChannelName")),
                        cursor.getString(cursor.getColumnIndexOrThrow("ChannelLogo")),
                        cursor.getString(cursor.getColumnIndexOrThrow("ChannelHandle")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("ChannelServerID")),
                        cursor.getString(cursor.getColumnIndexOrThrow("ChannelCategory")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("AuthorType")), cursor.getInt(cursor.getColumnIndexOrThrow("SubscriberAuthorType")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("_id")), cursor.getInt(cursor.getColumnIndexOrThrow("ChannelType")));
                channelsComposeItems.add(tempItem);
                cursor.moveToNext();
            }
            while (!cursor.isAfterLast());
        }
        cursor.close();
        return channelsComposeItems;
    }

    public void setupChannelList() {
        ArrayList<ComposeItem> channelsComposeItems = loadChannels();
        ListView channelList;
        channelList = (ListView) findViewById(R.id.f_ckl_channellist);
        channelList.setEmptyView(findViewById(android.R.id.empty));
        channelList.setAdapter(new ComposeAdapter(this,channelsComposeItems));
        channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    final View v, final int position, long id) {

                // verificationStatus 0 shows a toast and returns without finishing, so the user
                // stays on the list.
                if (appState.verificationStatus == 0) {
                    appState.showToast(getString(R.string.toast_verfiymobile),
                            Toast.LENGTH_LONG);
                } else {

                    ComposeItem channel = (ComposeItem) parent.getItemAtPosition(position);
                    // Types 2 and 3 open the content composer; kastType is 1 for type 3 and 0 for
                    // type 2.
                    if(channel.channelType==2 || channel.channelType==3){
                        Intent intent = new Intent(v.getContext(), NewKastContentActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        Bundle intentparams = new Bundle();
                        intentparams.putString("channelName", channel.channelName);
                        intentparams.putString("channelHandle", channel.channelHandle);
                        intentparams.putLong("serverChannelID", channel.serverChannelId);
                        intentparams.putLong("channelID", channel.channelId);
                        intentparams.putString("channelcategory", channel.channelCategory);
                        intentparams.putString("channelIconURL", channel.logoUrl);
                        intentparams.putInt("subscriberAuthType", channel.subscriberAuthType);
                        intentparams.putInt("authorType", channel.authorType);
                        intentparams.putInt("channelType", channel.channelType);
                        intentparams.putInt("kastType", channel.channelType == 3 ? 1 : 0);
                        intent.putExtra("intentparam", intentparams);
                        startActivity(intent);
                    }else if(channel.channelType==4 || channel.channelType==5){
                        ConfigLoader configLoader = new ConfigLoader(activity);
                        Cursor cursor = configLoader.getChannelChatThreads(channel.channelId);
                        if (cursor.getCount() == 0) {
                            Intent intent = new Intent(activity, KastChatActivity.class);
                            intent.putExtra("pthreadid", 0);
                            intent.putExtra("kastid", 0);
                            intent.putExtra("title", channel.channelName);
                            intent.putExtra("channelid", channel.channelId);
                            intent.putExtra("titlesub", channel.channelHandle);
                            if(channel.channelType==4)
                                intent.putExtra("threadtype", 4);
                            else
                                intent.putExtra("threadtype", 3);
                            startActivity(intent);
                        } else if (cursor.getCount() == 1) {
                            cursor.moveToFirst();
                            Intent intent = new Intent(activity, KastChatActivity.class);
                            intent.putExtra("pthreadid", cursor.getLong(cursor.getColumnIndex("_id")));
                            intent.putExtra("kastid", 0);
                            intent.putExtra("title", channel.channelName);
                            intent.putExtra("channelid", channel.channelId);
                            intent.putExtra("titlesub", channel.channelHandle);
                            if(channel.channelType==4)
                                intent.putExtra("threadtype", 4);
                            else
                                intent.putExtra("threadtype", 3);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(activity, ChatThreadList.class);
                            intent.putExtra("kastid", 0);
                            intent.putExtra("title", channel.channelName);
                            intent.putExtra("channelid", channel.channelId);
                            startActivity(intent);
                        }

                        cursor.close();
                    }
                    // Runs after any tap by a verified user, so a channel type outside 2 to 5 just
                    // closes the screen.
                    finish();

                }
            }

        });
    }

    public void closeActivity() {
        finish();
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_kast_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.a_kcl_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setTitle("");
        ((TextView) findViewById(R.id.a_kcl_toolbar_title)).setText(getString(R.string.newkast) + "- " + getResources().getString(R.string.kast_selectchannel));
        setupChannelList();
        // Runs after the list is built, and before any tap can finish the activity.
        captureShareIntent();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                closeActivity();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
