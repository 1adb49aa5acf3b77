package com.telbeto.limekast.activities;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.telbeto.limekast.R;
import com.telbeto.limekast.activities.base.BaseActivity;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.core.RegistrationClient;
import com.telbeto.limekast.core.SettingsStore;

/**
 * The user's location, entered as latitude and longitude (no map). The fields start from the
 * stored location, or from the device's last known location when the user allows it. Saving
 * stores the location; opened by the router (FromPending) the app then routes on, opened by a
 * subscription (activityFrom "Subscribe") the result is RESULT_OK.
 */
public class SettingMapsActivity extends BaseActivity {

    static final int REQUEST_LOCATION_PERMISSION = 1;

    RegistrationClient settings = LKApp.instance.settings;
    EditText latitudeInput, longitudeInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_maps);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.title_activity_location);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        latitudeInput = (EditText) findViewById(R.id.location_latitude);
        longitudeInput = (EditText) findViewById(R.id.location_longitude);
        latitudeInput.setText(settings.latitude);
        longitudeInput.setText(settings.longitude);
        if (settings.latitude.isEmpty()) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                fillLastKnownLocation();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
            }
        }

        findViewById(R.id.location_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveLocation();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            fillLastKnownLocation();
        }
    }

    /**
     * Puts the newest location the GPS or the network provider knows into the fields.
     */
    @SuppressWarnings("MissingPermission")
    void fillLastKnownLocation() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location != null) {
            latitudeInput.setText(Double.toString(location.getLatitude()));
            longitudeInput.setText(Double.toString(location.getLongitude()));
        }
    }

    /**
     * Stores the latitude/longitude pair, when both are numbers, as the user's location. The
     * location id is the time it was set, so it is non-zero once a location exists.
     */
    void saveLocation() {
        String latitude = latitudeInput.getText().toString().trim();
        String longitude = longitudeInput.getText().toString().trim();
        try {
            Double.parseDouble(latitude);
            Double.parseDouble(longitude);
        } catch (NumberFormatException ex) {
            settings.showToast(getString(R.string.toast_invalid_location), Toast.LENGTH_SHORT);
            return;
        }
        settings.latitude = latitude;
        settings.longitude = longitude;
        settings.locationStatus = 1;
        settings.locationId = System.currentTimeMillis();
        settings.update();

        if (getIntent().getBooleanExtra("FromPending", false)) {
            new SettingsStore(this).routeToMainScreen();
        }
        setResult(RESULT_OK);
        finish();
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
