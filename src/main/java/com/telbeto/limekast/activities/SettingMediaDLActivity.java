package com.telbeto.limekast.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telbeto.limekast.R;
import com.telbeto.limekast.activities.base.BaseActivity;
import com.telbeto.limekast.core.ConfigLoader;

/**
 * The media auto-download setting: for each network kind (1 Wi-Fi, 2 mobile data, as
 * getAutoDownloadType() reports the current one) a check box per media kind (1 image, 2 video,
 * 3 audio, 4 document) says whether that media downloads by itself. Each change is stored at once.
 */
public class SettingMediaDLActivity extends BaseActivity {

    static final int[] NETWORK_TITLES = {R.string.media_download_wifi, R.string.media_download_mobile};
    static final int[] MEDIA_TITLES = {R.string.media_images, R.string.media_videos, R.string.media_audio, R.string.media_documents};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_media_dl);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.title_activity_media_download);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final ConfigLoader database = new ConfigLoader(this);
        LinearLayout options = (LinearLayout) findViewById(R.id.media_download_options);
        for (int network = 0; network < NETWORK_TITLES.length; network++) {
            TextView header = new TextView(this);
            header.setText(NETWORK_TITLES[network]);
            header.setTextSize(16);
            header.setPadding(0, 16, 0, 8);
            options.addView(header);
            final int networkType = network + 1;
            for (int media = 0; media < MEDIA_TITLES.length; media++) {
                final int mediaType = media + 1;
                CheckBox option = new CheckBox(this);
                option.setText(MEDIA_TITLES[media]);
                option.setChecked(database.isAutoDownloadAllowed(networkType, mediaType, -1L));
                option.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                        database.setAutoDownloadAllowed(networkType, mediaType, isChecked);
                    }
                });
                options.addView(option);
            }
        }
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
