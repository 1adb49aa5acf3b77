/*
 * Shows an about screen whose version text joins a fixed version number with the build tag from
 * the shared settings; resource flags decide whether a build number line and a powered-by view
 * appear.
 */
package com.telbeto.limekast.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.telbeto.limekast.R;
import com.telbeto.limekast.activities.base.BaseActivity;
import com.telbeto.limekast.core.LKApp;

public class SettingAboutActivity extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_about);
        Toolbar toolbar = (Toolbar) findViewById(R.id.a_setting_about_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setTitle("");
        ((TextView) findViewById(R.id.a_setting_about_toolbar_title)).setText(getString(R.string.title_activity_setting_about));
        String versionInfo = null;
        // The showbuildVertion resource is parsed as an int. A value of 0 gives a single line of
        // the fixed number, a colon and the build tag; any other value puts the version resource
        // in front and adds a second "Build" line.
        if(Integer.parseInt(getString(R.string.showbuildVertion)) ==0 ){
            versionInfo =  "3.16:" + LKApp.instance.settings.buildTag;
            ((TextView)(findViewById(R.id.sa_version))).setText(versionInfo);

        }else{
            versionInfo =  getString(R.string.version) + "-3.16";
            versionInfo = versionInfo + ":" + LKApp.instance.settings.buildTag;
            versionInfo = versionInfo + "\n" + "Build " + getString(R.string.buildVertion);
            ((TextView)(findViewById(R.id.sa_version))).setText(versionInfo);
        }

        // The powered-by view becomes visible only when this resource is "1"; otherwise it keeps
        // its layout setting.
        if(getString(R.string.config_showpowerdby).equals("1")){
            findViewById(R.id.sa_poweredby).setVisibility(View.VISIBLE);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_setting_about, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation simply closes this screen.
                finish();
                break;
            default:
                break;
        }

        return (id == R.id.action_settings) || super.onOptionsItemSelected(item);
    }
}
