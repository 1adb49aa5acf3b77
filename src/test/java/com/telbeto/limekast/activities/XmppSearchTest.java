/*
 * Switches the deployment to search mode 3 and checks that tabs and text search over XMPP fill the
 * list. A search shows 50 results until its last row is drawn, which fetches the next page. A
 * channel's requirement flags and group alias come across, and a search with no match empties the
 * list and shows a toast. The settings are reset after the class.
 */
package com.telbeto.limekast.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.telbeto.limekast.AppHost;
import com.telbeto.limekast.models.ChannelInfo2;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 31-33 in search mode 3: the tabs and the text search ask the server over XMPP (mtype 18), whose
 * replies (one message a channel) may be handled in any order. Needs the stand-ins (stubs/run).
 */
@RunWith(RobolectricTestRunner.class)
public class XmppSearchTest {

    @BeforeClass
    public static void searchOverXmpp() throws Exception {
        AppHost.settings("searchmode", "3");
    }

    @AfterClass
    public static void onlineSearch() throws Exception {
        AppHost.settings();
    }

    @Test
    public void tabsAndPagesOfResultsComeOverXmpp() throws Exception {
        SearchActivity search = ChannelScreens.startToSearch();
        ListView tab = SearchActivityTest.shownTab(search);
        assertTrue(AppHost.waitFor(() -> tab.getAdapter().getCount() == 2, 10000));
        assertEquals("City Council", SearchActivityTest.cellName(tab, 0, 0));

        ListView list = ChannelScreens.search(search, "bulletin");
        assertEquals(50, list.getAdapter().getCount());
        // Drawing position 49, the last of the first 50, asks for the next page, and the list then
        // grows to 60.
        list.getAdapter().getView(49, null, list);
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getCount() == 60, 10000));
        assertEquals("District Bulletin 60", ((ChannelInfo2) list.getAdapter().getItem(59)).channelName);
    }

    @Test
    public void aChannelFoundOverXmppKeepsItsRequirementsAndNoneIsSaid() throws Exception {
        SearchActivity search = ChannelScreens.startToSearch();

        ListView list = ChannelScreens.search(search, "staff updates");
        // Channel 106 keeps its email requirement, group flag and group alias as the server sent
        // them.
        ChannelInfo2 channel = (ChannelInfo2) list.getAdapter().getItem(0);
        assertEquals(106, channel.serverChannelId);
        assertTrue(channel.isEmailReq);
        assertEquals(1, channel.hasGroups);
        assertEquals("Department", channel.groupAlias);

        ChannelScreens.search(search, "no such channel");
        // The earlier list object shows the new search, so its count of 0 proves the old results
        // were cleared.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("No channel found- 'no such channel'", ShadowToast.getTextOfLatestToast());
    }
}
