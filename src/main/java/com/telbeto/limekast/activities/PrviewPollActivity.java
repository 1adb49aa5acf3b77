package com.telbeto.limekast.activities;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telbeto.limekast.R;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Shows the poll being composed, read-only, under its channel header: the question, its media,
 * the options and the poll settings (closing time, result announcement, anonymity, participant
 * count). The composer passes them in the "intentparam" Bundle; Back returns to it.
 */
public class PrviewPollActivity extends PreviewKastActivity {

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
