package com.telbeto.limekast.activities;

import static com.telbeto.limekast.AppHost.BACKEND;
import static com.telbeto.limekast.ReadingHost.inbox;
import static com.telbeto.limekast.ReadingHost.kast;
import static com.telbeto.limekast.ReadingHost.localKast;
import static com.telbeto.limekast.ReadingHost.newId;
import static com.telbeto.limekast.ReadingHost.open;
import static com.telbeto.limekast.ReadingHost.page;
import static com.telbeto.limekast.ReadingHost.push;
import static com.telbeto.limekast.ReadingHost.subscribe;
import static com.telbeto.limekast.ReadingHost.tap;
import static com.telbeto.limekast.ReadingHost.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telbeto.limekast.AppHost;
import com.telbeto.limekast.R;
import com.telbeto.limekast.ReadingHost;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.fragments.DirectoryFragment;
import com.telbeto.limekast.fragments.ImageKastFragment;
import com.telbeto.limekast.fragments.TextKastFragment;
import com.telbeto.limekast.fragments.VideoKastFragment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Reading kasts in the pager (jobs 44-49). Needs the stand-ins (stubs/run). */
@RunWith(RobolectricTestRunner.class)
public class NewKastActivityTest {

    static String text(View page, int id) {
        View view = page.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "(hidden)";
    }

    static int pages(Activity pager) {
        return ((ViewPager) pager.findViewById(R.id.a_kast_pager)).getAdapter().getCount();
    }

    static Intent nextStarted() {
        return shadowOf(LKApp.instance).getNextStartedActivity();
    }

    @Test
    public void inboxBookmarkAndChatOpenTheirPages() throws Exception {
        ReadingHost.start();
        long channelId = subscribe(101, "LimeKast News", 1);
        long text = kast(101, newId(), "title", "Text kast", "description", "Plain words");
        kast(101, newId(), "title", "Photo kast", "urlcontent", 1, "urltype", 2, "url", BACKEND + "/files/kast-photo.png");
        kast(101, newId(), "title", "Clip kast", "urlcontent", 2, "urltype", 2, "url", BACKEND + "/files/kast-clip.mp4");
        long survey = newId();
        push("SURVEY", "kastid", survey, "channelid", 101, "title", "Survey kast", "formid", 601, "surveyid", newId());
        localKast(survey);

        HomeActivity home = inbox(channelId, 101, "LimeKast News");
        Activity pager = tap((ListView) home.findViewById(R.id.list), text);
        ViewPager view = (ViewPager) pager.findViewById(R.id.a_kast_pager);
        assertEquals(5, pages(pager));   // with the subscription notice
        assertEquals(TextKastFragment.class, page(pager).getClass());
        Class<?>[] kinds = {DirectoryFragment.class, VideoKastFragment.class, ImageKastFragment.class};
        for (int position = 0; position < kinds.length; position++) {
            view.setCurrentItem(position);
            assertEquals(kinds[position], page(pager).getClass());
        }
        view.setCurrentItem(2);
        pager.findViewById(R.id.a_kast_bm_buttondo).performClick();

        EditText search = (EditText) home.findViewById(R.id.inbox_search);
        search.setText("photo");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView list = (ListView) home.findViewById(R.id.list);
        assertEquals(1, list.getCount());
        assertEquals(1, pages(tap(list, list.getItemIdAtPosition(0))));

        shadowOf(home).clickMenuItem(R.id.home_bookmarks);
        Activity bookmarks = AppHost.nextScreen(5000);
        list = (ListView) bookmarks.findViewById(R.id.list);
        assertEquals(1, list.getCount());
        Activity bookmarked = tap(list, list.getItemIdAtPosition(0));
        assertEquals("Photo kast", text(page(bookmarked).getView(), R.id.f_mk_MsgTitle));

        ((NewKastActivity) bookmarked).openChatThread();
        Activity chat = AppHost.nextScreen(5000);
        chat.findViewById(R.id.kc_toolbar_title).performClick();
        Activity chatKast = AppHost.nextScreen(5000);
        assertEquals("Chat", chatKast.getIntent().getStringExtra("requestFrom"));
        assertEquals(1, pages(chatKast));
    }

    @Test
    public void cabinetFolderAndDirectoryOpenTheirPages() throws Exception {
        ReadingHost.start();
        long channelId = subscribe(101, "LimeKast News", 1);
        long folder = newId();
        push("FOLDER_SYNC", "folderid", folder, "parentid", 0, "channelid", 101, "foldername", "Guides", "haschild", 0,
                "updatedon", "2026-05-04 10:30:00");
        for (String title : new String[]{"Guide A", "Guide B"}) {
            long id = newId();
            push("KAST_SYNC", "kastid", id, "channelid", 101, "title", title, "folderid", folder);
            localKast(id);
        }
        HomeActivity home = inbox(channelId, 101, "LimeKast News");
        shadowOf(home).clickMenuItem(R.id.home_cabinet);
        Activity cabinet = tap((ListView) AppHost.nextScreen(5000).findViewById(R.id.list), folder);
        ListView list = (ListView) cabinet.findViewById(R.id.list);
        assertEquals(2, list.getCount());
        Activity pager = tap(list, list.getItemIdAtPosition(1));
        assertEquals(2, pages(pager));
        assertEquals("Guide B", text(page(pager).getView(), R.id.f_mk_MsgTitle));

        subscribe(111, "Resource Directory", 7);
        for (String title : new String[]{"Library", "Clinic"}) {
            kast(111, newId(), "title", title, "formid", 603, "description", "<data><title>" + title + "</title></data>");
        }
        home = org.robolectric.Robolectric.buildActivity(HomeActivity.class).setup().get();
        list = (ListView) home.findViewById(R.id.list);
        Activity directory = tap(list, Long.parseLong(value("SELECT _id FROM Channels WHERE ChannelServerID = 111")));
        // the seed's record and the subscription notice are entries too
        assertTrue(AppHost.waitFor(() -> ((ListView) directory.findViewById(R.id.contentList)).getCount() == 4, 5000));
        list = (ListView) directory.findViewById(R.id.contentList);
        pager = tap(list, list.getItemIdAtPosition(1));
        assertEquals("DIRECTORY", pager.getIntent().getStringExtra("requestFrom"));
        assertEquals(4, pages(pager));
        assertEquals("Library", text(page(pager).getView(), R.id.f_mk_MsgTitle));
    }

    @Test
    public void aPageShowsTheKastAndItsState() throws Exception {
        ReadingHost.start();
        long channelId = subscribe(101, "LimeKast News", 1);
        long classId = newId();
        push("KAST_CLS_MASTER", "clsid", classId, "classification", "Issue", "channelid", 101);
        push("KAST_CLS_STATE_UPDATE", "clsid", classId, "stateid", 2, "state", "Open");
        long serverId = newId();
        long kastId = kast(101, serverId, "title", "Road closed", "description", "Main street is closed today.",
                "showkastuid", 1, "clsid", classId, "stateid", 2, "kastedby", "Ana", "sourceurl", "example.org/roads");

        Activity pager = open(channelId, 101, kastId);
        View page = page(pager).getView();
        assertEquals("Road closed", text(page, R.id.f_mk_MsgTitle));
        assertEquals("Main street is closed today.", text(page, R.id.f_mk_Msgtext));
        assertEquals("#" + serverId, text(page, R.id.f_mk_uniqueid));
        assertEquals("Open", text(page, R.id.classificationDetail));
        assertEquals("By Ana", text(page, R.id.kf_kastedby));
        assertEquals(View.VISIBLE, page.findViewById(R.id.kf_infosource).getVisibility());
        assertEquals("LimeKast News", text(pager.getWindow().getDecorView(), R.id.a_kast_toolbar_title));
        assertEquals("1", value("SELECT IsRead FROM Kasts WHERE _id = " + kastId));

        long approvalId = newId();
        push("KAST_APPROVAL", "kastid", approvalId, "channelid", 101, "title", "Please approve", "description", "Bake sale");
        page = page(open(channelId, 101, localKast(approvalId))).getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.as_actions).getVisibility());
        page.findViewById(R.id.as_approve).performClick();
        assertEquals("3", value("SELECT ApprovalStatus FROM Kasts WHERE KastServerID = " + approvalId));
    }

    @Test
    public void actionsOnAKastReachTheirScreensAndTheStatusChanges() throws Exception {
        ReadingHost.start();
        long channelId = subscribe(101, "LimeKast News", 1);
        long classId = newId();
        push("KAST_CLS_MASTER", "clsid", classId, "classification", "Issue", "channelid", 101);
        push("KAST_CLS_STATE_UPDATE", "clsid", classId, "stateid", 1, "state", "Open");
        push("KAST_CLS_STATE_UPDATE", "clsid", classId, "stateid", 2, "state", "Closed");
        long kastId = kast(101, newId(), "title", "Water leak", "description", "Call us", "callbacknumber", "+15550100",
                "lat", "52.37", "long", "4.89", "chatmobilenumber", "5550199", "isshareable", 1, "clsid", classId, "stateid", 1);
        Activity pager = open(channelId, 101, kastId);
        View page = page(pager).getView();

        page.findViewById(R.id.f_mk_callnow).performClick();
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());
        page.findViewById(R.id.f_mk_viewlocation).performClick();
        assertEquals("52.37", nextStarted().getStringExtra("locationLat"));
        page.findViewById(R.id.f_mk_megnow).performClick();
        AppHost.waitFor(() -> false, 100);
        assertEquals(LKApp.instance.getString(R.string.chatmobile), ShadowToast.getTextOfLatestToast());
        page.findViewById(R.id.f_mk_Msgtext).performLongClick();
        assertTrue(((TextView) page.findViewById(R.id.f_mk_Msgtext)).isTextSelectable());
        pager.findViewById(R.id.a_kast_share_button).performClick();
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Water leak\nCall us", share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(pager).clickMenuItem(R.id.menu_item_update_status);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(AppHost.waitFor(() -> "Closed".equals(text(page(pager).getView(), R.id.classificationDetail)), 10000));
        shadowOf(pager).clickMenuItem(R.id.menu_item_update_status);
        assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
    }

    @Test
    public void sourceLinkOpensTheBrowserAndOriginLinkItsChannel() throws Exception {
        ReadingHost.start("searchmode", "2");
        long channelId = subscribe(101, "LimeKast News", 1);
        push("WHITELABEL_CHANNEL", "channelid", 110, "cnm", "Staff Directory", "ch", "staff-directory", "description", "Who is who.",
                "channeltype", 6);
        long kastId = kast(101, newId(), "title", "Forwarded", "sourceurl", "example.org/roads", "ocn", "Staff Directory,staff-directory");
        View page = page(open(channelId, 101, kastId)).getView();

        page.findViewById(R.id.kf_infosource).performClick();
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.org/roads", browser.getDataString());
        assertEquals("Origin Channel: Staff Directory", text(page, R.id.kf_kastedby));
        page.findViewById(R.id.kf_kastedby).performClick();
        Intent[] channel = new Intent[1];
        assertTrue(AppHost.waitFor(() -> (channel[0] = nextStarted()) != null, 10000));
        assertEquals(SubscribeActivity.class.getName(), channel[0].getComponent().getClassName());
        assertEquals(110, channel[0].getLongExtra("serverChannelID", 0));
    }

    @Test
    public void statisticsShowTheCountedActions() throws Exception {
        ReadingHost.start();
        long channelId = subscribe(101, "LimeKast News", 1);
        push("CHANNEL_AUTHORUPDATE", "channelid", 101, "authtype", 1);
        assertTrue(AppHost.waitFor(() -> value("SELECT AuthorType FROM Channels WHERE _id = " + channelId).equals("1"), 5000));
        long kastId = kast(101, newId(), "title", "Counted", "callbacknumber", "+15550100", "sourceurl", "example.org");
        View page = page(open(channelId, 101, kastId)).getView();
        page.findViewById(R.id.f_mk_callnow).performClick();
        AppHost.waitFor(() -> false, 1000);

        page.findViewById(R.id.kf_statistics).performClick();
        assertTrue(AppHost.waitFor(() -> !value("SELECT SentCount FROM KastStatistics k JOIN Kasts s ON s.KastServerID = k.KastServerID"
                + " WHERE s._id = " + kastId).isEmpty(), 10000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(LKApp.instance.getString(R.string.sent) + " : 1", text(page, R.id.ks_sentcount));
        assertEquals("100%", text(page, R.id.ks_pb1text));   // delivered
        assertEquals("100%", text(page, R.id.ks_pb2text));   // read
        assertEquals("100%", text(page, R.id.ks_pb3text));   // call-backs
        assertEquals("0%", text(page, R.id.ks_pb4text));     // source views
        page.findViewById(R.id.kaststatistics).performClick();
        assertEquals(View.INVISIBLE, page.findViewById(R.id.kaststatistics).getVisibility());

        // a synced cabinet kast was delivered to no one: no counts come, the panel gives up after 10 retries
        long synced = newId();
        push("KAST_SYNC", "kastid", synced, "channelid", 101, "title", "Archived");
        page = page(open(channelId, 101, localKast(synced))).getView();
        page.findViewById(R.id.kf_statistics).performClick();
        AppHost.waitFor(() -> false, 2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(LKApp.instance.getString(R.string.toast_statunable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aKastTheServerDeletesLeavesTheListsAndThePages() throws Exception {
        ReadingHost.start();
        long channelId = subscribe(101, "LimeKast News", 1);
        long serverId = newId();
        long unreadId = newId();
        long kastId = kast(101, serverId, "title", "Mistake");
        kast(101, unreadId, "title", "Typo");
        Activity pager = open(channelId, 101, kastId);
        assertEquals(3, pages(pager));
        push("DELETE_REQUEST", "kastid", serverId, "channelid", 101);
        push("DELETE_REQUEST", "kastid", unreadId, "channelid", 101);
        assertTrue(AppHost.waitFor(() -> pages(pager) == 1, 10000));
        assertEquals(1, ((ListView) inbox(channelId, 101, "").findViewById(R.id.list)).getCount());
        assertEquals(0, ((ListView) org.robolectric.Robolectric.buildActivity(UnreadActivity.class).setup().get()
                .findViewById(R.id.list)).getCount());
    }
}
