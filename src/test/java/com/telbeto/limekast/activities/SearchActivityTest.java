/*
 * Exercises the channel search screen in online search mode: the pager of channel-group tabs, text
 * search with paging, category filtering from the drawer, a channel's page and subscription marks.
 * shownTab finds the ChannelTabFragment whose "tab" argument equals the pager's current item and
 * returns its list, and cellName builds one row through the adapter and reads a cell's name, as
 * each row holds several channel cells side by side. drawerRow finds a category's drawer position
 * by name. Screens are reached through ChannelScreens.
 */
package com.telbeto.limekast.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telbeto.limekast.AppHost;
import com.telbeto.limekast.R;
import com.telbeto.limekast.ReadingHost;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.fragments.ChannelTabFragment;
import com.telbeto.limekast.models.CategoryItem;
import com.telbeto.limekast.models.ChannelInfo2;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 31-35, 38, 39 in search mode 1 (online), the deployment's default. Needs the stand-ins (stubs/run). */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /** Before the app starts, which registers the device: the seed's deployment (search mode 1). */
    @BeforeClass
    public static void seedDeployment() throws Exception {
        // With no arguments the default deployment is set, which has search mode 1.
        AppHost.settings();
    }

    /** The list of the tab the pager shows. */
    static ListView shownTab(SearchActivity search) {
        // The fragment manager can hold fragments for tabs next to the shown one, so the fragment
        // is matched by its "tab" argument against the pager's position.
        int tab = ((ViewPager) search.findViewById(R.id.asc_otherspchannelpager)).getCurrentItem();
        for (Fragment fragment : search.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ChannelTabFragment && fragment.getArguments().getInt("tab") == tab) {
                return fragment.getView().findViewById(R.id.channel_tab_list);
            }
        }
        // Null when no fragment for the shown tab is attached yet; the category test polls until
        // it is not null.
        return null;
    }

    static String cellName(ListView tab, int row, int cell) {
        // A null convertView makes the adapter build a fresh row, so the cells can be read without
        // the list being laid out.
        View cells = ((ViewGroup) tab.getAdapter().getView(row, null, tab)).getChildAt(cell);
        return ((TextView) cells.findViewById(R.id.cc_name)).getText().toString();
    }

    @Test
    public void tabsShowTheChannelGroupsThreeToARow() throws Exception {
        SearchActivity search = ChannelScreens.startToSearch();

        assertEquals(5, ((ViewPager) search.findViewById(R.id.asc_otherspchannelpager)).getAdapter().getCount());
        ListView tab = shownTab(search);   // channel type 2: 102, 103, 104 | 105, 112
        // Five channels at three cells to a row give two rows; the second row fills two cells and
        // hides the third, as checked below.
        assertEquals(2, tab.getAdapter().getCount());
        assertEquals("City Council", cellName(tab, 0, 0));
        assertEquals("Board", cellName(tab, 0, 2));
        assertEquals("Neighbourhood Watch", cellName(tab, 1, 0));
        assertEquals(View.INVISIBLE, ((ViewGroup) tab.getAdapter().getView(1, null, tab)).getChildAt(2).getVisibility());
    }

    @Test
    public void aTextSearchListsItsMatchesOrSaysNoneAndClearingItBringsTheTabsBack() throws Exception {
        SearchActivity search = ChannelScreens.startToSearch();

        ListView list = ChannelScreens.search(search, "lounge");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Members Lounge", ((ChannelInfo2) list.getAdapter().getItem(0)).channelName);
        // A result list takes the place of the tabs, so the sliding tab strip is hidden.
        assertEquals(View.GONE, search.findViewById(R.id.asc_sliding_tabs).getVisibility());

        ChannelScreens.search(search, "no such channel");
        // The same list object is reused; with no match it becomes empty and a toast quotes the
        // query.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("No channel found- 'no such channel'", ShadowToast.getTextOfLatestToast());

        ((EditText) search.findViewById(R.id.asc_searchText)).setText("");
        // Clearing the text hides the result list and brings back both the pager and the tab
        // strip.
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, search.findViewById(R.id.asc_otherspchannelpager).getVisibility());
        assertEquals(View.VISIBLE, search.findViewById(R.id.asc_sliding_tabs).getVisibility());
    }

    @Test
    public void reachingTheLastRowLoadsTheNextPageUntilAShortOne() throws Exception {
        SearchActivity search = ChannelScreens.startToSearch();
        ListView list = ChannelScreens.search(search, "bulletin");
        // The first page holds 50 rows.
        assertEquals(50, list.getAdapter().getCount());

        list.getAdapter().getView(49, null, list);   // the last row is shown, and drawn again while its page loads
        list.getAdapter().getView(49, null, list);
        // The next page adds 10 rows, 60 in all; a page shorter than 50 marks the end.
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getCount() == 60, 10000));
        assertEquals("District Bulletin 51", ((ChannelInfo2) list.getAdapter().getItem(50)).channelName);

        list.getAdapter().getView(59, null, list);   // a short page was the last
        // A 2 s pause gives any further load time to arrive; the count staying at 60 shows none
        // was requested after the short page.
        AppHost.waitFor(() -> false, 2000);
        assertEquals(60, list.getAdapter().getCount());
    }

    /** The drawer's row of the category. */
    static int drawerRow(ListView drawer, String name) {
        for (int row = 0; row < drawer.getAdapter().getCount(); row++) {
            Object item = drawer.getAdapter().getItem(row);
            if (item instanceof CategoryItem && ((CategoryItem) item).name.equals(name)) {
                return row;
            }
        }
        // -1 when the drawer has no such category.
        return -1;
    }

    @Test
    public void aCategoryReloadsTheTabsWithItsIconAndOneWithoutAColourShowsToo() throws Exception {
        SearchActivity first = ChannelScreens.startToSearch();
        // Adds category 9, "Events", with an empty icon colour; after a pause the search screen is
        // left and opened again from home so its drawer lists the new category.
        AppHost.post("/admin/push", "deviceid", LKApp.instance.settings.deviceId, "xml", "<lkkast><msgtype>CHANNEL_CATEGORY_UPDATE"
                + "</msgtype><catid>9</catid><category>Events</category><icontext>fa-calendar</icontext><iconcolor></iconcolor>"
                + "<isurlicon>0</isurlicon></lkkast>");
        AppHost.waitFor(() -> false, 2000);
        first.onBackPressed();
        SearchActivity search = ChannelScreens.searchFrom((HomeActivity) AppHost.nextScreen(3000));
        search.findViewById(R.id.asc_drawerbutton).performClick();
        ListView drawer = search.findViewById(R.id.asc_drawerlist);

        int safety = drawerRow(drawer, "Safety");
        drawer.performItemClick(drawer.getAdapter().getView(safety, null, drawer), safety, drawer.getAdapter().getItemId(safety));
        // Reloading the tabs runs in the background, so the test polls until the category id is 3
        // and the shown tab holds its single row.
        assertTrue(AppHost.waitFor(() -> search.categoryId == 3 && shownTab(search) != null && shownTab(search).getAdapter().getCount() == 1, 10000));
        assertEquals("Neighbourhood Watch", cellName(shownTab(search), 0, 0));
        TextView icon = search.findViewById(R.id.asc_caticon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        // Safety's icon is shown in its category colour.
        assertEquals(0xFFEF6C00, icon.getCurrentTextColor());

        int events = drawerRow(drawer, "Events");
        // The item id is passed as 9, the pushed catid; the icon stays visible though the category
        // has no colour.
        drawer.performItemClick(drawer.getAdapter().getView(events, null, drawer), events, 9);
        assertEquals(View.VISIBLE, icon.getVisibility());
    }

    @Test
    public void aChannelsPageShowsItsDetailsAndExplainsItsRequirements() throws Exception {
        SubscribeActivity page = ChannelScreens.open(ChannelScreens.startToSearch(), "watch");

        assertEquals("Neighbourhood Watch", ((TextView) page.findViewById(R.id.f_sub_channelitle)).getText().toString());
        assertEquals("neighbourhood-watch", ((TextView) page.findViewById(R.id.f_sub_channehandle)).getText().toString());
        assertEquals("Safety", ((TextView) page.findViewById(R.id.f_sub_channecat)).getText().toString());
        // The verification note is shown, tapping the second requirement icon explains location
        // sharing in a toast after a short pause, and the third icon is hidden.
        assertEquals(View.VISIBLE, page.findViewById(R.id.f_sub_mobileveriftext).getVisibility());
        page.findViewById(R.id.f_sub_aicon2).performClick();
        AppHost.waitFor(() -> false, 200);
        assertEquals("Your location will be shared to channel admin on subscription", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, page.findViewById(R.id.f_sub_aicon3).getVisibility());
    }

    @Test
    public void aSubscriptionIsMarkedInTheSearchListAndItsTab() throws Exception {
        SearchActivity search = ChannelScreens.startToSearch();
        ListView list = ChannelScreens.search(search, "council");
        // Before subscribing, the search row's subscribed mark is invisible.
        assertEquals(View.INVISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.si_issubscribed).getVisibility());

        // After subscribing, the search is opened again; the channel's cell in the tab and its
        // search row both show the mark.
        SearchActivity again = ChannelScreens.searchFrom(ChannelScreens.subscribe(search, "council", 102));
        View cell = ((ViewGroup) shownTab(again).getAdapter().getView(0, null, shownTab(again))).getChildAt(0);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.cc_subscribed).getVisibility());
        list = ChannelScreens.search(again, "council");
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.si_issubscribed).getVisibility());
    }

    @Test
    public void backOnAChannelPageWaitsForItsRequestThenHandsTheSearchItsResult() throws Exception {
        SearchActivity search = ChannelScreens.startToSearch();
        ReadingHost.subscribe(102, "City Council", 2);
        SubscribeActivity page = ChannelScreens.open(search, "council");
        ListView list = search.findViewById(R.id.asc_chnlList);
        int rows = list.getAdapter().getCount();

        // While the flag is set, back leaves the page open; it is reset in finally because it is
        // static and would otherwise hold for the rest of the tests.
        LKApp.subscriptionInProgress = true;   // a subscription request runs
        try {
            page.onBackPressed();
        } finally {
            LKApp.subscriptionInProgress = false;
        }
        assertFalse(page.isFinishing());
        page.onBackPressed();
        // Once the request has ended, back finishes the page with RESULT_FIRST_USER.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(page).getResultCode());
        // receiveResult delivers the page's result to the search as onActivityResult, matched by
        // the intent that started the page.
        shadowOf(search).receiveResult(page.getIntent(), shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        // The result marks the existing row as subscribed without adding or removing rows.
        assertEquals(rows, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.si_issubscribed).getVisibility());
    }

    @Test
    public void theShareButtonOffersTheChannelsInvitation() throws Exception {
        SubscribeActivity page = ChannelScreens.open(ChannelScreens.startToSearch(), "council");

        page.findViewById(R.id.a_cv_share_button).performClick();
        // Share opens a chooser; the invitation text is read from the intent wrapped in its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Have you subscribed to 'City Council' channel on LimeKast yet?\n\nTap here to subscribe "
                + "http://localhost:18080/subscribe/", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }
}
