package com.telbeto.limekast.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.telbeto.limekast.R;
import com.telbeto.limekast.core.AppComponent;
import com.telbeto.limekast.fragments.ChannelTabFragment;
import com.telbeto.limekast.models.ChannelGroup;

import java.util.ArrayList;

/**
 * Search pager with five tabs of channel groups, one per channel type, in the order the search
 * delivers them: types 1, 2, 5, 3 and 4. The lists are kept in the static tabItems fields, which
 * the tabs read.
 */
public class MultiPagerAdapter extends FragmentPagerAdapter {

    public static ArrayList<ChannelGroup> tabItems1 = null;
    public static ArrayList<ChannelGroup> tabItems2 = null;
    public static ArrayList<ChannelGroup> tabItems5 = null;
    public static ArrayList<ChannelGroup> tabItems3 = null;
    public static ArrayList<ChannelGroup> tabItems4 = null;

    /** Channel type of each tab, in tab order. */
    static final int[] TAB_CHANNEL_TYPES = {1, 2, 5, 3, 4};
    /** Title of each tab when the server's tab bar names none for its type. */
    static final int[] TAB_TITLES = {R.string.search_tab_type1, R.string.search_tab_type2,
            R.string.search_tab_type5, R.string.search_tab_type3, R.string.search_tab_type4};

    public Context context;
    /** The drawer category the lists were searched in (0 = all). */
    public int categoryId;

    public MultiPagerAdapter(FragmentManager fm, Context context, ArrayList<ChannelGroup> items, ArrayList<ChannelGroup> items2,
                             ArrayList<ChannelGroup> items5, ArrayList<ChannelGroup> items3, ArrayList<ChannelGroup> items4, int categoryId) {
        super(fm);
        this.context = context;
        this.categoryId = categoryId;
        tabItems1 = items;
        tabItems2 = items2;
        tabItems5 = items5;
        tabItems3 = items3;
        tabItems4 = items4;
    }

    /**
     * The groups of the tab at index tab (0 to 4).
     */
    public static ArrayList<ChannelGroup> getTabItems(int tab) {
        switch (tab) {
            case 0:
                return tabItems1;
            case 1:
                return tabItems2;
            case 2:
                return tabItems5;
            case 3:
                return tabItems3;
            default:
                return tabItems4;
        }
    }

    /**
     * Makes every tab rebuild its list from the static lists.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return ChannelTabFragment.newInstance(ChannelTabFragment.SOURCE_MULTI, position);
    }

    @Override
    public int getCount() {
        return TAB_CHANNEL_TYPES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title = AppComponent.getTabTextByChannelType(TAB_CHANNEL_TYPES[position]);
        return title.isEmpty() ? context.getString(TAB_TITLES[position]) : title;
    }

    // Pages are always recreated, so a refresh shows the current lists.
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
