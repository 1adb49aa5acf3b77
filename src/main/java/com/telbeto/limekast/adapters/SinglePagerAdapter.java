package com.telbeto.limekast.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.telbeto.limekast.R;
import com.telbeto.limekast.fragments.ChannelTabFragment;
import com.telbeto.limekast.models.ChannelGroup;

import java.util.ArrayList;

/**
 * Search pager with one tab listing the channel groups loaded from the local database. The groups
 * are kept in the static cachedItems, which the tab reads.
 */
public class SinglePagerAdapter extends FragmentPagerAdapter {

    public static ArrayList<ChannelGroup> cachedItems = null;

    public Context context;

    public SinglePagerAdapter(FragmentManager fm, Context context, ArrayList<ChannelGroup> items) {
        super(fm);
        this.context = context;
        cachedItems = items;
    }

    /**
     * Makes the tab rebuild its list from cachedItems.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return ChannelTabFragment.newInstance(ChannelTabFragment.SOURCE_SINGLE, position);
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(R.string.search_tab_all);
    }

    // Pages are always recreated, so a refresh shows the current groups.
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
