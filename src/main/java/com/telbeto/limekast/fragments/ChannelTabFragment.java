/*
 * Shows the channels of one search tab as rows of up to three cells and opens SubscribeActivity on
 * the tapped one. The tab's groups come from a pager adapter's static lists, which the fragment
 * arguments choose. The groups are also flattened into the channels list, which the click handler
 * and onActivityResult share. Create it through newInstance, because getGroups reads the
 * arguments.
 */
package com.telbeto.limekast.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telbeto.limekast.R;
import com.telbeto.limekast.activities.SubscribeActivity;
import com.telbeto.limekast.adapters.MultiPagerAdapter;
import com.telbeto.limekast.adapters.SinglePagerAdapter;
import com.telbeto.limekast.models.ChannelGroup;
import com.telbeto.limekast.models.ChannelInfo2;

import java.util.ArrayList;

/**
 * One tab of the search screen's channel pager: the tab's groups, three channels to a row. Tapping
 * one opens SubscribeActivity on this tab's channels, as the search result list does.
 */
public class ChannelTabFragment extends Fragment {

    public static final String SOURCE_SINGLE = "single";
    public static final String SOURCE_MULTI = "multi";

    /**
     * Rebuilt on each onCreateView, with the same objects the groups hold, so its order must match
     * the cells for the tapped channel's index to be right.
     */
    ArrayList<ChannelInfo2> channels = new ArrayList<ChannelInfo2>();
    ArrayAdapter<ChannelGroup> adapter;

    /**
     * source says which pager's static lists hold the tab: SOURCE_SINGLE (its only tab) or
     * SOURCE_MULTI (tab index tab).
     */
    public static ChannelTabFragment newInstance(String source, int tab) {
        ChannelTabFragment fragment = new ChannelTabFragment();
        Bundle args = new Bundle();
        args.putString("source", source);
        args.putInt("tab", tab);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The groups are read from the pager's static lists each time the view is built, so a refresh
     * of the pager shows the latest delivery.
     */
    ArrayList<ChannelGroup> getGroups() {
        // Any source other than SOURCE_MULTI, including a missing one, reads the single pager's
        // list.
        if (SOURCE_MULTI.equals(getArguments().getString("source")))
            return MultiPagerAdapter.getTabItems(getArguments().getInt("tab"));
        return SinglePagerAdapter.cachedItems;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_channel_tab, container, false);

        // Groups hold up to three channels each; the pages of SubscribeActivity follow group order.
        channels = new ArrayList<ChannelInfo2>();
        // A null list becomes an empty one, so the list shows its empty view instead of failing.
        ArrayList<ChannelGroup> groups = getGroups() != null ? getGroups() : new ArrayList<ChannelGroup>();
        for (ChannelGroup group : groups) {
            if (group.first != null) channels.add(group.first);
            if (group.second != null) channels.add(group.second);
            if (group.third != null) channels.add(group.third);
        }

        ListView list = (ListView) view.findViewById(R.id.channel_tab_list);
        list.setEmptyView(view.findViewById(R.id.channel_tab_empty));
        // Loaded once per view build and shared by every cell for the subscribed mark's icon
        // glyph.
        final Typeface iconTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fontawesome-webfont.ttf");
        // The layout id 0 is never used, because getView builds each row itself.
        adapter = new ArrayAdapter<ChannelGroup>(getActivity(), 0, groups) {
            @Override
            public View getView(int position, View row, ViewGroup parent) {
                // The recycled row is ignored, so each call builds a fresh row with no images or
                // listeners left over from another group.
                LinearLayout cells = new LinearLayout(getContext());
                ChannelGroup group = getItem(position);
                // A row always has three cells, so a short group keeps the same cell widths. For
                // groups [A,B] the third cell is INVISIBLE, which still takes its space, unlike
                // GONE.
                for (ChannelInfo2 channel : new ChannelInfo2[]{group.first, group.second, group.third}) {
                    View cell = LayoutInflater.from(getContext()).inflate(R.layout.item_channel_cell, cells, false);
                    cells.addView(cell);
                    if (channel == null) {
                        cell.setVisibility(View.INVISIBLE);
                    } else {
                        bindCell(cell, channel, iconTypeface);
                    }
                }
                return cells;
            }
        };
        list.setAdapter(adapter);
        return view;
    }

    void bindCell(View cell, final ChannelInfo2 channel, Typeface iconTypeface) {
        ((TextView) cell.findViewById(R.id.cc_name)).setText(channel.channelName);
        TextView mark = (TextView) cell.findViewById(R.id.cc_subscribed);
        mark.setTypeface(iconTypeface);
        // Only the value 1 shows the mark; any other value hides it.
        mark.setVisibility(channel.subscribed == 1 ? View.VISIBLE : View.INVISIBLE);
        // With no logo URL, the cell keeps the layout's own image.
        if (channel.logoUrl != null && !channel.logoUrl.isEmpty()) {
            Glide.with(this).load(channel.logoUrl).into((ImageView) cell.findViewById(R.id.cc_logo));
        }
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same extras as the search result list.
                Intent intent = new Intent(getActivity(), SubscribeActivity.class);
                intent.putExtra("serverChannelID", channel.serverChannelId);
                // The index follows group order: for groups [A,B,C] and [D,E], tapping E sends
                // position 4.
                intent.putExtra("position", channels.indexOf(channel));
                intent.putExtra("SearchArrayList", channels);
                intent.putExtra("requestFrom", "Search Result");
                // Request code 1 is the one onActivityResult checks for.
                startActivityForResult(intent, 1);
            }
        });
    }

    /**
     * As on the search list: extras keyed by channel id, 1 = subscribed, 2 = unsubscribed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // SubscribeActivity must return requestFrom unchanged, or the result is ignored.
        if (requestCode == 1 && data != null && "Search Result".equals(data.getStringExtra("requestFrom"))) {
            Bundle extras = data.getExtras();
            // The channels are the same objects the groups hold, so changing subscribed here
            // changes what getView draws.
            for (ChannelInfo2 channel : channels) {
                // getInt gives 0 for a channel with no entry, so that channel keeps its state.
                int newStatus = extras.getInt(Long.toString(channel.serverChannelId));
                if (newStatus == 1) {
                    channel.subscribed = 1;
                } else if (newStatus == 2) {
                    channel.subscribed = 0;
                }
            }
            // Depends on onCreateView having built the adapter before the result arrives.
            adapter.notifyDataSetChanged();
        }
    }
}
