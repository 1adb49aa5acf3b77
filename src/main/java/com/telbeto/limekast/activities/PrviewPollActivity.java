package com.telbeto.limekast.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telbeto.limekast.R;
import com.telbeto.limekast.core.ConfigLoader;
import com.telbeto.limekast.core.LKApp;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Shows the poll being composed, read-only, under its channel header: the question, its media,
 * the options and the poll settings (closing time, result announcement, anonymity, participant
 * count). The composer passes them in the "intentparam" Bundle; Back returns to it. A received poll
 * (extra "pollid", its local id) is read from the database in the same keys, with each option's
 * votes; while it is on screen its new results (LKPOLLRESULT) are shown.
 */
public class PrviewPollActivity extends PreviewKastActivity {

    BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getLongExtra("serverKastID", 0) == LKApp.openPollKastId) {
                ((LinearLayout) findViewById(R.id.pp_options)).removeAllViews();
                kast = readPoll();
                showBody();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getIntent().hasExtra("pollid")) {
            getIntent().putExtra("intentparam", readPoll());
        }
        super.onCreate(savedInstanceState);
    }

    Bundle readPoll() {
        try {
            Bundle poll = new ConfigLoader(this).getPoll(getIntent().getLongExtra("pollid", 0));
            LKApp.instance.updateBadgeCount();
            return poll;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LKApp.openPollKastId = kast.getLong("serverKastID");
        registerReceiver(resultReceiver, new IntentFilter("LKPOLLRESULT"));
    }

    @Override
    protected void onPause() {
        LKApp.openPollKastId = 0;
        unregisterReceiver(resultReceiver);
        super.onPause();
    }

    @Override
    int getLayoutId() {
        return R.layout.activity_prview_poll;
    }

    /** The options come from "optionJString", which holds only the options the author uses. */
    @Override
    void showBody() {
        LinearLayout optionsView = (LinearLayout) findViewById(R.id.pp_options);
        try {
            JSONArray options = new JSONArray(kast.getString("optionJString"));
            for (int index = 0; index < options.length(); index++) {
                TextView optionView = new TextView(this);
                optionView.setPadding(0, 8, 0, 8);
                optionView.setTextSize(16);
                optionView.setText((index + 1) + ". " + options.getJSONObject(index).getString("value"));
                optionsView.addView(optionView);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ((TextView) findViewById(R.id.pp_closeson)).setText(getString(R.string.poll_closes_on) + " " + kast.getString("pollCloseOn"));
        int[] announcements = {R.string.poll_result_on_participation, R.string.poll_result_on_close,
                R.string.poll_result_admin_only, R.string.poll_result_not_announced};
        int announcement = kast.getInt("resultAnnoucement");
        if (announcement >= 1 && announcement <= 4) {
            ((TextView) findViewById(R.id.pp_result)).setText(getString(R.string.poll_result_announcement) + " "
                    + getString(announcements[announcement - 1]));
        }
        findViewById(R.id.pp_anonymous).setVisibility(kast.getInt("isAnonymous") == 1 ? View.VISIBLE : View.GONE);
        findViewById(R.id.pp_showcount).setVisibility(kast.getInt("showParticipantCount") == 1 ? View.VISIBLE : View.GONE);
    }
}
