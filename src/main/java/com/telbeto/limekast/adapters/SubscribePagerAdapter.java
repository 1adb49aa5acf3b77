package com.telbeto.limekast.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.telbeto.limekast.fragments.SubscribeFragment;
import com.telbeto.limekast.models.ChannelInfo2;

import java.util.ArrayList;

/**
 * One SubscribeFragment page per channel of the list SubscribeActivity was given. Each page gets
 * the channel's details as the argument Bundle that SubscribeFragment and insertChannel read.
 */
public class SubscribePagerAdapter extends FragmentStatePagerAdapter {

    public ArrayList<ChannelInfo2> items;
    public Context context;
    /** The channel the screen was opened on, and its page. */
    public long serverChannelId;
    public int position;
    /** The screen's requestFrom extra, passed to every page ("" when absent). */
    public String requestFrom;

    public SubscribePagerAdapter(FragmentManager fm, Context context, ArrayList<ChannelInfo2> items, long serverChannelId, int position) {
        super(fm);
        this.context = context;
        this.items = items;
        this.serverChannelId = serverChannelId;
        this.position = position;
        String from = ((Activity) context).getIntent().getStringExtra("requestFrom");
        requestFrom = from != null ? from : "";
    }

    @Override
    public Fragment getItem(int position) {
        ChannelInfo2 channel = items.get(position);
        Bundle args = new Bundle();
        args.putLong("serverChannelID", channel.serverChannelId);
        args.putString("channelName", channel.channelName);
        args.putString("channelDescription", channel.description);
        args.putString("channelHandle", channel.channelHandle);
        // The page tests the icon URL with isEmpty(), so a channel without a logo gets "".
        args.putString("channelIconURL", channel.logoUrl != null ? channel.logoUrl : "");
        args.putString("channelcategory", channel.category);
        args.putString("groupalias", channel.groupAlias);
        args.putString("introtext", channel.introText);
        args.putString("pwd", channel.pwd);
        args.putString("requestFrom", requestFrom);
        args.putInt("ChannelType", channel.channelType);
        args.putInt("SubsApprRequired", channel.requiresApproval);
        args.putInt("hasgroups", channel.hasGroups);
        args.putInt("hasintro", channel.hasIntro);
        // accessRight other than 0 hides the subscriber count, as in the search list.
        args.putInt("hsc", channel.accessRight);
        args.putInt("isEmailReq", channel.isEmailReq ? 1 : 0);
        args.putInt("isMobileVerifcationRequired", channel.hasMvr);
        args.putInt("isPWD", channel.hasPassword);
        args.putInt("islocr", channel.hasLocation);
        args.putInt("subscriberCount", channel.subscriberCount);
        // stored with the subscription (insertChannel): the user's role, what subscribers may post, ...
        args.putInt("authtyp", channel.authorType);
        args.putInt("subkasttype", channel.subscriberAuthorType);
        args.putInt("isshareable", channel.kastShareable);
        args.putInt("mandtype", channel.mandType);
        args.putString("caticon", channel.categoryIcon);

        SubscribeFragment page = new SubscribeFragment();
        page.setArguments(args);
        return page;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }
}
