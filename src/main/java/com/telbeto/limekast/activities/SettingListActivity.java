/*
 * Lists six settings entries and opens the matching screen when one is tapped; the privacy entry
 * opens the configured privacy address in a browser instead. Each SettingItem carries an id from 1
 * to 6, text and an icon name. The click handler switches on the row id, so the adapter's item ids
 * have to match those numbers.
 */
package com.telbeto.limekast.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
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
import com.telbeto.limekast.adapters.SettingsListAdapter;
import com.telbeto.limekast.core.AppComponent;
import com.telbeto.limekast.core.ConfigLoader;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.models.ExtraField;
import com.telbeto.limekast.models.SettingItem;

import java.util.ArrayList;

public class SettingListActivity extends BaseActivity {

    /**
     * Held so the anonymous click listener can build intents with this activity as the context.
     */
    Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_list);
        activity = this;
        Toolbar toolbar = (Toolbar) findViewById(R.id.a_setting_list_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setTitle("");
        ((TextView) findViewById(R.id.a_setting_list_toolbar_title)).setText(getString(R.string.title_activity_setting_list));
        setupOptionsList();

    }

    public void setupOptionsList() {
        ListView settingsLV = (ListView) findViewById(R.id.sl_list);
        ArrayList<SettingItem> items = new ArrayList<>();
        items.add(new SettingItem(1, "Profile", "fa-user"));
        items.add(new SettingItem(2, "Location", "fa-map-marker"));
        items.add(new SettingItem(3, "Media Download", "fa-download"));
        items.add(new SettingItem(4, "Notification", "fa-bell"));
        items.add(new SettingItem(5, "Privacy Policy", "fa-lock"));
        items.add(new SettingItem(6, "About", "fa-info"));

        settingsLV.setAdapter(new SettingsListAdapter(this, items));
        settingsLV.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                switch ((int) id) {

                    // The profile editing screen opens only when the user id is 0 and
                    // getProfileExtraInfos(1) returns null or an empty list; otherwise
                    // ProfileActivity opens with FROM set to the Settings launch source. For
                    // example, user id 0 with one extra field still goes to ProfileActivity.
                    case 1:
                        // Profile Setting
                        ConfigLoader configLoader = new ConfigLoader(LKApp.instance);
                        ArrayList<ExtraField> fields = configLoader.getProfileExtraInfos(1);
                        // Declared in case 1 but in scope for the whole switch, which is why later
                        // cases assign it without declaring it.
                        Intent myIntent;
                        if (LKApp.instance.settings.profile.userId == 0 && (fields == null || fields.isEmpty())) {
                            myIntent = new Intent(activity, SettingProfileActivity.class);
                        } else {
                            myIntent = new Intent(activity, ProfileActivity.class);
                            myIntent.putExtra("FROM", ProfileActivity.LaunchSource.Settings.toString());
                        }
                        startActivity(myIntent);
                        break;
                    case 2:
                        // Location Setting
                        myIntent = new Intent(activity, SettingMapsActivity.class);
                        startActivity(myIntent);
                        break;
                    case 3:
                        // Media Dl Setting
                        myIntent = new Intent(activity, SettingMediaDLActivity.class);
                        startActivity(myIntent);
                        break;
                    case 4:
                        // Notification Setting
                        myIntent = new Intent(activity, NotificationActivity.class);
                        startActivity(myIntent);
                        break;
                    case 5:
                        // Privacy Policy
                        try {
                            Intent browserIntent = new Intent();
                            browserIntent.setAction(Intent.ACTION_VIEW);
                            browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                            if (!AppComponent.privacyUrl.startsWith("http://") && !AppComponent.privacyUrl.startsWith("https://")) {
                                AppComponent.privacyUrl = "http://" + AppComponent.privacyUrl;
                            }
                            browserIntent.setData(Uri.parse(AppComponent.privacyUrl));
                            startActivity(browserIntent);

                        } catch (Exception e) {
                            // Any failure, such as no installed app being able to view the
                            // address, ends in a toast instead of a crash.
                            LKApp.instance.settings.showToast(getString(R.string.toast_notopenurl), Toast.LENGTH_SHORT);
                        }
                        break;
                    case 6:
                        // About
                        myIntent = new Intent(activity, SettingAboutActivity.class);
                        startActivity(myIntent);
                        break;
                    default:
                        break;
                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_setting_list, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation closes this screen.
                finish();
                break;
            default:
                break;
        }

        return (id == R.id.action_settings) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
