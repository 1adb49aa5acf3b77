package com.telbeto.limekast.receivers;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.telbeto.limekast.callbacks.ChannelsCallback;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.core.database.ApplicationBase;
import com.telbeto.limekast.models.ChannelInfo2;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Collects the replies to an XMPP channel search (search mode 3): each lk.textsearchresult broadcast
 * carries one channel of the page, its place in the results (sortorder) and the page's number of
 * channels (total_records); once all are in (they may come in any order), the page goes to the search
 * callback in the server's order.
 */
public class ChannelOpener extends BroadcastReceiver {

    private ChannelsCallback callback;
    private View progressView;
    private ProgressDialog progressDialog;
    private final TreeMap<Integer, ChannelInfo2> channels = new TreeMap<Integer, ChannelInfo2>();

    /**
     * Listens for the replies to the search just queued; it replaces the receiver of an earlier search.
     */
    public void openChannel(ChannelsCallback callback, View progressView, ProgressDialog progressDialog) {
        if (ApplicationBase.searchReceiver != null) {
            ApplicationBase.searchReceiver.stop();
        }
        this.callback = callback;
        this.progressView = progressView;
        this.progressDialog = progressDialog;
        ApplicationBase.searchReceiver = this;
        LKApp.instance.registerReceiver(this, new IntentFilter("lk.textsearchresult"));
    }

    /**
     * A reply without a channel id carries no channel: the page is empty.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle reply = intent.getExtras();
        if (reply != null && reply.containsKey("serverchannelid")) {
            channels.put(reply.getInt("sortorder"), toChannel(reply, reply.getInt("total_records")));
        }
        if (reply != null && channels.size() < reply.getInt("total_records")) {
            return;
        }
        callback.showSearchResults(new ArrayList<ChannelInfo2>(channels.values()));
        channels.clear();
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * The same fields, in the same order, as the online search reads from its JSON (ChannelSearcher), under
     * the keys XmppHandler.parseElement gives the XMPP reply's elements.
     */
    public static ChannelInfo2 toChannel(Bundle reply, int totalRecords) {
        return new ChannelInfo2(reply.getString("cnm"),
                reply.getString("description"),
                reply.getInt("issub"),
                reply.getString("iconurl"),
                reply.getString("ch"),
                (int) reply.getLong("subcount"),
                reply.getLong("serverchannelid"),
                reply.getInt("mvr"),
                reply.getInt("sar"),
                reply.getString("pwd"),
                reply.getInt("authtyp"),
                totalRecords,
                reply.getString("category"),
                reply.getInt("ipass"),
                reply.getString("caticon"),
                reply.getInt("islocr"),
                reply.getInt("showcount"),
                "",
                reply.getInt("intro"),
                reply.getString("intro_details"),
                reply.getInt("subkasttype"),
                reply.getInt("isshareable"),
                reply.getInt("channeltype"),
                reply.getInt("mandtype"),
                reply.getInt("hasgroups"),
                reply.getString("groupalias", ""),
                reply.getInt("isEmailReq") == 1);
    }

    /**
     * Stops listening for search replies.
     */
    public void stop() {
        LKApp.instance.unregisterReceiver(this);
        if (ApplicationBase.searchReceiver == this) {
            ApplicationBase.searchReceiver = null;
        }
    }
}
