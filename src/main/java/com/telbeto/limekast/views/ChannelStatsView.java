package com.telbeto.limekast.views;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telbeto.limekast.R;
import com.telbeto.limekast.core.ConfigLoader;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.core.RegistrationClient;

/**
 * The statistics panel of a channel for its authors (view_channel_stats): subscribers, kasts
 * sent, and how many deliveries, reads, call-backs, info-source and location views and media
 * plays they got. Showing it asks the server for fresh figures (CHANNEL_STATISTICS, stored by the
 * database) and shows the stored ones, retrying while none are there yet.
 */
public class ChannelStatsView {

    /**
     * Message type of the statistics request: &lt;channelid&gt; (server id).
     */
    static final int MTYPE_CHANNEL_STAT = 71;
    static final int MAX_RETRIES = 10;

    public boolean visible = false;

    Context context;
    View rootView;
    View panel;
    long serverChannelId;
    int retryCount = 0;
    RegistrationClient settings = LKApp.instance.settings;

    public ChannelStatsView(Context context, View rootView, long localChannelId, long serverChannelId) {
        this.context = context;
        this.rootView = rootView;
        this.serverChannelId = serverChannelId;
        this.panel = rootView.findViewById(R.id.cs_panel);
        // a tap on the panel closes it
        panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    public void show() {
        visible = true;
        retryCount = 0;
        String body = "<lkkast><mtype>" + MTYPE_CHANNEL_STAT + "</mtype><deviceid>" + settings.deviceId
                + "</deviceid><channelid>" + serverChannelId + "</channelid></lkkast>";
        settings.sendMessage(body, MTYPE_CHANNEL_STAT, "CHANNEL_STAT" + serverChannelId, true, "");
        panel.setVisibility(View.VISIBLE);
        loadStatistics();
    }

    public void hide() {
        visible = false;
        panel.setVisibility(View.GONE);
    }

    // fills the panel from the stored figures; without any, tries again every 5 s, 10 times
    void loadStatistics() {
        Cursor stats = new ConfigLoader(context).getChannelStatistics(serverChannelId);
        if (stats.moveToFirst()) {
            rootView.findViewById(R.id.cs_progress).setVisibility(View.GONE);
            int sent = stats.getInt(stats.getColumnIndexOrThrow("SentCount"));
            ((TextView) rootView.findViewById(R.id.cs_subscribers)).setText(context.getString(R.string.vw_stats_subscribers)
                    + " : " + stats.getInt(stats.getColumnIndexOrThrow("SubscriberCount")));
            ((TextView) rootView.findViewById(R.id.cs_sent)).setText(context.getString(R.string.vw_stats_sent) + " : " + sent);
            showBar(R.id.cs_delivered, R.string.vw_stats_delivered, stats.getInt(stats.getColumnIndexOrThrow("DeliveredCount")), sent);
            showBar(R.id.cs_read, R.string.vw_stats_read, stats.getInt(stats.getColumnIndexOrThrow("ReadCount")), sent);
            showBar(R.id.cs_callbacks, R.string.vw_stats_callbacks, stats.getInt(stats.getColumnIndexOrThrow("CallBackCount")), sent);
            showBar(R.id.cs_urlviews, R.string.vw_stats_urlviews, stats.getInt(stats.getColumnIndexOrThrow("URLViewCount")), sent);
            showBar(R.id.cs_locationviews, R.string.vw_stats_locationviews, stats.getInt(stats.getColumnIndexOrThrow("LocationViewCount")), sent);
            showBar(R.id.cs_mediaplayed, R.string.vw_stats_mediaplayed, stats.getInt(stats.getColumnIndexOrThrow("MediaPlayedCount")), sent);
        } else if (retryCount < MAX_RETRIES) {
            rootView.findViewById(R.id.cs_progress).setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (visible && settings.isConnected()) {
                        retryCount++;
                        loadStatistics();
                    }
                }
            }, 5000);
        } else {
            rootView.findViewById(R.id.cs_progress).setVisibility(View.GONE);
            settings.showToast(context.getString(R.string.vw_stats_unavailable), Toast.LENGTH_SHORT);
        }
        stats.close();
    }

    // one reaction as "label : count" over a bar of its share of the kasts sent
    void showBar(int barId, int labelId, int count, int sent) {
        LKTextProgressBar bar = (LKTextProgressBar) rootView.findViewById(barId);
        bar.setText(context.getString(labelId) + " : " + count);
        bar.setProgress(sent > 0 ? count * 100 / sent : 0);
    }
}
