/*
 * A seek bar picks the radius and a label follows it through the change listener. Saving writes
 * the range to local config under the local channel id, then sends a type-21 message with the
 * device id, the server channel id and the range, and closes. Leaving by the up arrow closes
 * without storing or sending anything.
 */
package com.telbeto.limekast.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telbeto.limekast.R;
import com.telbeto.limekast.activities.base.BaseActivity;
import com.telbeto.limekast.core.ConfigLoader;
import com.telbeto.limekast.core.LKApp;

/**
 * A channel's reception range, 1 to 100 km (no map). Saving stores the range and tells the server,
 * as the channel screen does, and returns RESULT_OK.
 */
public class MapsActivity extends BaseActivity {

    SeekBar rangeBar;
    TextView rangeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.receiving_range);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        rangeText = (TextView) findViewById(R.id.range_value);
        rangeBar = (SeekBar) findViewById(R.id.range_seekbar);
        rangeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                rangeText.setText(getString(R.string.range_km, getRange()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // A missing "currentRange" starts the bar at 1; the listener is attached first so this
        // call refreshes the label.
        rangeBar.setProgress(getIntent().getIntExtra("currentRange", 1));
        // When the start value equals the bar's existing progress no change is reported, so the
        // label is set here as well.
        rangeText.setText(getString(R.string.range_km, getRange()));

        findViewById(R.id.range_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveRange();
            }
        });
    }

    /** The chosen range in km; the bar's 0 counts as 1. */
    int getRange() {
        // Example: progress 0 gives 1 and 37 gives 37, so the stored and sent range is never 0.
        return rangeBar.getProgress() == 0 ? 1 : rangeBar.getProgress();
    }

    void saveRange() {
        // Two different ids: the local channel row for ConfigLoader and the server's channel id
        // for the message; each defaults to 0 when absent.
        long channelId = getIntent().getLongExtra("channelID", 0);
        long serverChannelID = getIntent().getLongExtra("serverchannelID", 0);
        int range = getRange();
        new ConfigLoader(this).setReceivingRadius(channelId, range);
        // The range sent is the same value just stored locally, so both sides agree.
        String msgPart = "<lkkast><mtype>21</mtype><deviceid>" + LKApp.instance.settings.deviceId + "</deviceid><channelid>" + serverChannelID + "</channelid><range>" + range + "</range></lkkast>";
        LKApp.instance.settings.sendMessage(msgPart, 21, "MILE_RANGE", false, "");
        // Lets the caller tell a save from leaving by up or back, which keep the default canceled
        // result.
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
