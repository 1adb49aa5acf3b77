package com.telbeto.limekast.media;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.telbeto.limekast.R;
import com.telbeto.limekast.activities.SubscribeActivity;
import com.telbeto.limekast.callbacks.ChannelsCallback;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.models.ChannelInfo2;

import java.util.ArrayList;

/**
 * Acts on a pending channel link: a channel handle waiting in LKApp.instance.userName (put there
 * by a subscribe deep link or by tapping a kast's origin channel). The channel is looked up and its
 * subscribe page is opened instead of the screen the caller would show next.
 */
public class IntroStatusChecker {

    private boolean opened = false;

    /**
     * The context is not kept: the channel page opens from the application once the search has
     * answered.
     */
    public IntroStatusChecker(Context context) {
    }

    /**
     * Returns true when a channel link was pending: its search has started and the pending handle
     * is cleared, so the caller must not route anywhere itself. Returns false when nothing is
     * pending.
     */
    public boolean check() {
        final String handle = LKApp.instance.userName;
        if (handle == null || handle.trim().isEmpty()) {
            return false;
        }
        LKApp.instance.userName = null;

        new ChannelSearcher().start(0, null, handle.trim(), 0, new ChannelsCallback() {
            @Override
            public void showSearchResults(ArrayList<ChannelInfo2> items) {
                openChannel(handle.trim(), items);
            }
        }, null);
        return true;
    }

    /**
     * Opens the subscribe page on the result whose handle is the pending one. An XMPP search
     * answers once per channel found, so this may run several times; the page opens once. An empty
     * or failed search is reported.
     */
    void openChannel(String handle, ArrayList<ChannelInfo2> items) {
        if (opened) {
            return;
        }
        if (items != null && !items.isEmpty()) {
            for (int position = 0; position < items.size(); position++) {
                if (handle.equalsIgnoreCase(items.get(position).channelHandle)) {
                    // The search answers later, when the calling screen may be gone, so the page is
                    // started from the application.
                    Intent intent = new Intent(LKApp.instance, SubscribeActivity.class);
                    intent.putExtra("serverChannelID", items.get(position).serverChannelId);
                    intent.putExtra("position", position);
                    intent.putExtra("SearchArrayList", items);
                    intent.putExtra("requestFrom", "Channel Link");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    LKApp.instance.startActivity(intent);
                    opened = true;
                    return;
                }
            }
        } else {
            LKApp.instance.settings.showToast(LKApp.instance.getString(R.string.toast_chnlnotfound) + " - '" + handle + "'", Toast.LENGTH_SHORT);
        }
    }
}
