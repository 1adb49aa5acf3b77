package com.telbeto.limekast.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.telbeto.limekast.R;
import com.telbeto.limekast.adapters.SubscriptionFilterAdapter;

/**
 * Offers the groups (subscription filters) of a channel just subscribed to, in the same list the
 * channel page shows, so the user can join them right away.
 */
public class GroupSelectDialog {

    private final Context context;
    private final long serverChannelId;
    private final String groupAlias;

    /**
     * groupAlias is the channel's name for its groups; the title falls back to "Groups" when it is
     * empty.
     */
    public GroupSelectDialog(Context context, long serverChannelId, String groupAlias) {
        this.context = context;
        this.serverChannelId = serverChannelId;
        this.groupAlias = groupAlias;
    }

    /**
     * Shows the group list; onDone is called when the user closes it with OK.
     */
    public void show(DialogInterface.OnClickListener onDone) {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        new SubscriptionFilterAdapter(context, serverChannelId, container).load();
        ScrollView scroller = new ScrollView(context);
        scroller.addView(container);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (groupAlias == null || groupAlias.isEmpty()) {
            builder.setTitle(R.string.subscription_title);
        } else {
            builder.setTitle(groupAlias);
        }
        builder.setView(scroller)
                .setPositiveButton(R.string.nw_ok, onDone)
                .setCancelable(false)
                .show();
    }
}
