package com.telbeto.limekast.activities;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.telbeto.limekast.R;
import com.telbeto.limekast.activities.base.BaseActivity;
import com.telbeto.limekast.core.ConfigLoader;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.core.SettingsStore;
import com.telbeto.limekast.core.database.AppConfig;

/**
 * "Waiting for approval": shows the registration status message while the registration status
 * is pending (3 to 6). Refresh, and coming back to the screen, read the status again; once it is
 * no longer pending the app is routed on and this screen closes. It is also the update prompt of
 * a version past its supported period, which the app does not leave: its button opens update_url.
 */
public class PendingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pending);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.title_activity_pending);

        findViewById(R.id.pending_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refresh();
            }
        });
        findViewById(R.id.pending_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.clientUpdateUrl)));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    /**
     * Shows the status message the server sent with the registration status.
     */
    void showMessage() {
        Cursor cursor = new ConfigLoader(this).getSettings();
        String message = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("RegStatusMsg")) : null;
        cursor.close();
        ((TextView) findViewById(R.id.pending_message)).setText(message == null || message.isEmpty()
                ? getString(R.string.pending_default_message) : message);
    }

    /**
     * Reloads the settings; a status that is still pending only refreshes the message, otherwise
     * the router opens the next screen.
     */
    void refresh() {
        LKApp.instance.settings.load();
        int status = LKApp.instance.settings.registrationStatus;
        boolean outdated = LKApp.instance.settings.isOutdated();
        findViewById(R.id.pending_update).setVisibility(outdated && !AppConfig.clientUpdateUrl.isEmpty() ? View.VISIBLE : View.GONE);
        if (outdated) {
            getSupportActionBar().setTitle(R.string.pending_update);
            ((TextView) findViewById(R.id.pending_message)).setText(LKApp.instance.settings.getUpdateMessage());
        } else if (status >= 3 && status <= 6) {
            showMessage();
        } else {
            new SettingsStore(this).routeToMainScreen();
            finish();
        }
    }
}
