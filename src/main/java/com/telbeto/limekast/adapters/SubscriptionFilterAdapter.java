package com.telbeto.limekast.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.telbeto.limekast.core.ConfigLoader;
import com.telbeto.limekast.core.LKApp;

/**
 * Fills a channel page's group list with one check box per subscription filter (group) of the
 * channel, as stored from the server's SUB_FILTER_MASTER. Toggling a group stores the choice and
 * sends it to the server (mtype 40), which confirms it with SUB_FILTER_SELECTION_STATUS.
 */
public class SubscriptionFilterAdapter {

    /** mtype of the group selection message; 39 asks for the channel's groups. */
    public static final int MTYPE_FILTER_SELECTION = 40;

    public Context context;
    public long serverChannelId;
    public LinearLayout container;

    public SubscriptionFilterAdapter(Context context, long serverChannelId, LinearLayout container) {
        this.context = context;
        this.serverChannelId = serverChannelId;
        this.container = container;
    }

    /**
     * Replaces the container's rows with the channel's groups, checked where selected.
     */
    public void load() {
        container.removeAllViews();
        Cursor filters = new ConfigLoader(context).getSubscriptionFilters(serverChannelId);
        if (filters.moveToFirst()) {
            do {
                final long filterId = filters.getLong(filters.getColumnIndexOrThrow("FilterID"));
                CheckBox box = new CheckBox(context);
                box.setText(filters.getString(filters.getColumnIndexOrThrow("FilterName")));
                box.setChecked(filters.getInt(filters.getColumnIndexOrThrow("SelectionStatus")) == 1);
                box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean checked) {
                        selectFilter(filterId, checked ? 1 : 0);
                    }
                });
                container.addView(box, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            } while (filters.moveToNext());
        }
        filters.close();
    }

    /**
     * Stores the group's new selection status (1 selected, 0 not) and sends it to the server, with
     * the keys the server's SUB_FILTER_SELECTION_STATUS reply uses.
     */
    void selectFilter(long filterId, int selectionStatus) {
        Bundle selection = new Bundle();
        selection.putLong("serverchannelid", serverChannelId);
        selection.putLong("filterid", filterId);
        selection.putInt("selectionstatus", selectionStatus);
        new ConfigLoader(context).updateFilterSelectionStatus(selection);

        String msgPart = "<lkkast><mtype>" + MTYPE_FILTER_SELECTION + "</mtype><deviceid>" + LKApp.instance.settings.deviceId + "</deviceid><channelid>" + serverChannelId + "</channelid><filterid>" + filterId + "</filterid><selectionstatus>" + selectionStatus + "</selectionstatus></lkkast>";
        LKApp.instance.settings.sendMessage(msgPart, MTYPE_FILTER_SELECTION, "FilterSelection" + filterId, false, "");
    }
}
