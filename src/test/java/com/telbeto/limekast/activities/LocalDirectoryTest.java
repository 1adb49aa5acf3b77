package com.telbeto.limekast.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.telbeto.limekast.AppHost;
import com.telbeto.limekast.R;
import com.telbeto.limekast.core.ConfigLoader;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.models.ChannelInfo2;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 31-33 and 37 in search mode 2: the directory the server pushed (WHITELABEL_CHANNEL) is the local
 * database's. The mode is the deployment's when the device registers. Needs the stand-ins (stubs/run).
 */
@RunWith(RobolectricTestRunner.class)
public class LocalDirectoryTest {

    @BeforeClass
    public static void localDirectory() throws Exception {
        AppHost.settings("searchmode", "2");
    }

    @AfterClass
    public static void onlineSearch() throws Exception {
        AppHost.settings();
    }

    /** The search screen once the pushed directory is stored: opened again from Home. */
    static SearchActivity search() throws Exception {
        ChannelScreens.startToSearch().onBackPressed();
        HomeActivity home = (HomeActivity) AppHost.nextScreen(3000);
        AppHost.waitFor(() -> false, 2000);
        return ChannelScreens.searchFrom(home);
    }

    @Test
    public void oneTabShowsTheWholeDirectoryThreeToARow() throws Exception {
        SearchActivity search = search();

        assertEquals(1, ((ViewPager) search.findViewById(R.id.asc_otherspchannelpager)).getAdapter().getCount());
        ListView tab = SearchActivityTest.shownTab(search);
        assertEquals(24, tab.getAdapter().getCount());   // 72 channels
        assertEquals("Board", SearchActivityTest.cellName(tab, 0, 0));
        assertEquals("City Council", SearchActivityTest.cellName(tab, 0, 1));
    }

    @Test
    public void aTextSearchPagesThroughTheDirectory() throws Exception {
        ListView list = ChannelScreens.search(search(), "bulletin");
        assertEquals(50, list.getAdapter().getCount());

        list.getAdapter().getView(49, null, list);
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getCount() == 60, 10000));
        assertEquals(true, ((ChannelInfo2) list.getAdapter().getItem(59)).isLastPage);
    }

    @Test
    public void unsubscribingKeepsTheChannelInTheDirectory() throws Exception {
        SearchActivity search = search();
        SubscribeActivity page = ChannelScreens.channelPage(ChannelScreens.subscribe(search, "council", 102));

        ChannelScreens.answer(ChannelScreens.tapSubscribe(page), null);
        assertTrue(ChannelScreens.serverGot("<channelid>102</channelid><unsubscribe_reason>1</unsubscribe_reason>"));
        assertEquals(-1, ChannelScreens.status(102));
        ListView list = ChannelScreens.search(ChannelScreens.searchFrom((HomeActivity) AppHost.nextScreen(3000)), "council");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(0, ((ChannelInfo2) list.getAdapter().getItem(0)).subscribed);
        assertEquals(1, new ConfigLoader(LKApp.instance).getChannelInfo(102).getCount());
    }
}
