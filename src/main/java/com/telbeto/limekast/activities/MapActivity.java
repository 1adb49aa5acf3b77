/*
 * Coordinates travel as strings from the launching intent into both the label and the geo link
 * unchanged, with no parsing or range check. The toolbar's up arrow and a missing maps app are
 * both handled here, so leaving the screen or tapping open never crashes.
 */
package com.telbeto.limekast.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telbeto.limekast.R;
import com.telbeto.limekast.activities.base.BaseActivity;
import com.telbeto.limekast.core.LKApp;

/**
 * Shows a kast's location (extras locationLat, locationLong) as text, with a button that opens it
 * in a maps app through a geo: link.
 */
public class MapActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.location);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Final so the click listener below can capture them; they are used exactly as received.
        final String latitude = getIntent().getStringExtra("locationLat");
        final String longitude = getIntent().getStringExtra("locationLong");
        ((TextView) findViewById(R.id.map_point)).setText(latitude + ", " + longitude);
        findViewById(R.id.map_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: "48.2" and "16.37" give geo:48.2,16.37?q=48.2,16.37, where the q part
                // asks the maps app to mark that point and not only center on it.
                Uri point = Uri.parse("geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude);
                try {
                    // With no app able to handle the link, startActivity throws
                    // ActivityNotFoundException.
                    startActivity(new Intent(Intent.ACTION_VIEW, point));
                } catch (ActivityNotFoundException ex) {
                    // Catching it turns that case into a short notice instead of a crash.
                    LKApp.instance.settings.showToast(getString(R.string.no_maps_app), Toast.LENGTH_SHORT);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate arrives as android.R.id.home; finishing simply returns
        // to the screen below.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
