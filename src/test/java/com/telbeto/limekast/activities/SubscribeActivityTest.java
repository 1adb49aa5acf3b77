/*
 * Walks channel subscription through the screens: finding a channel in search, tapping the
 * subscribe button, answering the dialog that appears, then checking the local channel table and
 * what the server received. The ChannelScreens helpers carry most steps, and most tests begin by
 * starting the app and going to search. button reads the subscribe button's label,
 * subscribeToGroups brings a group channel to its group dialog, and number pulls the count out of
 * a statistics line.
 */
package com.telbeto.limekast.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.telbeto.limekast.AppHost;
import com.telbeto.limekast.R;
import com.telbeto.limekast.core.ConfigLoader;
import com.telbeto.limekast.core.LKApp;

import java.io.File;
import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 36, 37, 40-43 in search mode 1, on the seed's channels. Needs the stand-ins (stubs/run). */
@RunWith(RobolectricTestRunner.class)
public class SubscribeActivityTest {

    /** Before the app starts, which registers the device: the seed's deployment (search mode 1). */
    @BeforeClass
    public static void seedDeployment() throws Exception {
        AppHost.settings();
    }

    /**
     * The one button subscribes, unsubscribes, deletes or shows a waiting state, so its label
     * tells which status the page shows.
     */
    static String button(Activity page) {
        return ((Button) page.findViewById(R.id.f_sub_subscribeunsubscribe)).getText().toString();
    }

    @Test
    public void subscribingToAnOpenChannelPutsItOnHomeWithItsIconAndTheUsersRole() throws Exception {
        // Server channel 102 is an open channel: subscribing asks nothing and the helper ends on
        // Home.
        HomeActivity home = ChannelScreens.subscribe(ChannelScreens.startToSearch(), "council", 102);

        ListView channels = home.findViewById(R.id.list);
        // Home's list fills asynchronously, so the test waits up to 10 s for exactly one channel.
        assertTrue(AppHost.waitFor(() -> channels.getAdapter() != null && channels.getAdapter().getCount() == 1, 10000));
        assertEquals(1, ChannelScreens.column(102, "SubscriberAuthorType"));   // subscribers may post here
        long id = ChannelScreens.column(102, "_id");
        // The icon is kept under LK/<local id>/icon<local id>.png, keyed by the local _id rather
        // than the server id, and is awaited because it is fetched after subscribing.
        assertTrue(AppHost.waitFor(() -> new File(home.getFilesDir(), "LK/" + id + "/icon" + id + ".png").length() > 0, 10000));
    }

    @Test
    public void aPasswordChannelRefusesAWrongPasswordAndTakesTheRightOneInAnyCase() throws Exception {
        SubscribeActivity page = ChannelScreens.open(ChannelScreens.startToSearch(), "lounge");

        // A wrong answer gives a toast and leaves status at -1, the value for no subscription row.
        ChannelScreens.answer(ChannelScreens.tapSubscribe(page), "lemon");
        AppHost.waitFor(() -> false, 200);
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, ChannelScreens.status(103));

        // Answering LIME subscribes: Home opens, and status turns 1 once the server's reply is
        // handled.
        ChannelScreens.answer(ChannelScreens.tapSubscribe(page), "LIME");
        assertTrue(AppHost.nextScreen(5000) instanceof HomeActivity);
        assertTrue(AppHost.waitFor(() -> ChannelScreens.status(103) == 1, 10000));
    }

    @Test
    public void anApprovalChannelWaitsUntilTheOperatorApproves() throws Exception {
        SubscribeActivity page = ChannelScreens.open(ChannelScreens.startToSearch(), "board");
        AlertDialog intro = ChannelScreens.tapSubscribe(page);
        // The channel's intro dialog carries its question as the title; the answer reaches the
        // server form-encoded, with spaces as plus signs.
        assertEquals("Tell the board who you are.", shadowOf(intro).getTitle().toString());
        ChannelScreens.answer(intro, "A resident of the ward");
        HomeActivity home = (HomeActivity) AppHost.nextScreen(5000);
        assertTrue(ChannelScreens.serverGot("<channelid>104</channelid><intro>A+resident+of+the+ward</intro>"));
        // Status 0 marks a request waiting for approval.
        AppHost.waitFor(() -> false, 2000);   // CHANNEL_SUBAPPROVAL_WAITING
        assertEquals(0, ChannelScreens.status(104));

        page = ChannelScreens.open(ChannelScreens.searchFrom(home), "board");
        assertEquals("Waiting for approval", button(page));
        // While waiting, tapping the button opens no dialog, so tapSubscribe returns null and the
        // label stays.
        assertNull(ChannelScreens.tapSubscribe(page));   // asks nothing, sends nothing
        assertEquals("Waiting for approval", button(page));

        // The approval is posted to the backend's admin endpoint; the app then sees status 1
        // within 10 s.
        AppHost.post("/admin/subscription", "deviceid", LKApp.instance.settings.deviceId, "channelid", "104", "status", "1");
        assertTrue(AppHost.waitFor(() -> ChannelScreens.status(104) == 1, 10000));
    }

    @Test
    public void aRefusedSubscriptionCanOnlyBeRemoved() throws Exception {
        SubscribeActivity page = ChannelScreens.open(ChannelScreens.startToSearch(), "board");
        ChannelScreens.answer(ChannelScreens.tapSubscribe(page), "Me");
        HomeActivity home = (HomeActivity) AppHost.nextScreen(5000);
        // the app handles pushes in parallel: the operator answers once the waiting notice is in
        assertTrue(AppHost.waitFor(() -> new ConfigLoader(home).getInboxKasts(ChannelScreens.column(104, "_id")).getCount() == 1, 10000));
        // Status 2 in the admin call is a refusal; the channel row then holds 2 and its button
        // offers only deletion.
        AppHost.post("/admin/subscription", "deviceid", LKApp.instance.settings.deviceId, "channelid", "104", "status", "2");
        assertTrue(AppHost.waitFor(() -> ChannelScreens.status(104) == 2, 10000));

        page = ChannelScreens.open(ChannelScreens.searchFrom(home), "board");
        assertEquals("Delete Channel", button(page));
        // Confirming the delete removes the local row, status -1, and sets refreshSubscriptions on
        // the app object to 1.
        ChannelScreens.answer(ChannelScreens.tapSubscribe(page), null);
        assertEquals(-1, ChannelScreens.status(104));
        assertEquals(1, ((LKApp) LKApp.instance).refreshSubscriptions);
        assertTrue(AppHost.nextScreen(3000) instanceof HomeActivity);
    }

    /** Subscribes to the Sports Club; its group dialog once the server sent the groups. */
    static AlertDialog subscribeToGroups() throws Exception {
        ChannelScreens.tapSubscribe(ChannelScreens.open(ChannelScreens.startToSearch(), "sports"));
        // The group dialog appears only after the server's groups arrive, so the test waits for
        // the latest dialog titled Team.
        assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Team".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 10000));
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aGroupChannelOffersItsGroupsOnceSubscribed() throws Exception {
        AlertDialog groups = subscribeToGroups();
        // The dialog's view is a ScrollView wrapping one LinearLayout of check boxes.
        LinearLayout boxes = (LinearLayout) ((ScrollView) shadowOf(groups).getView()).getChildAt(0);
        assertEquals("Juniors", ((CheckBox) boxes.getChildAt(0)).getText().toString());
        boxes.getChildAt(1).performClick();
        // Checking the second box, group 12, sends its selection at once, before the dialog is
        // closed.
        assertTrue(ChannelScreens.serverGot("<channelid>112</channelid><filterid>12</filterid><selectionstatus>1</selectionstatus>"));
        ChannelScreens.answer(groups, null);
        assertTrue(AppHost.nextScreen(3000) instanceof HomeActivity);
        assertEquals(1, ChannelScreens.status(112));
    }

    @Test
    public void aSubscribedChannelsPageChoosesItsGroups() throws Exception {
        ChannelScreens.answer(subscribeToGroups(), null);
        SubscribeActivity page = ChannelScreens.channelPage((HomeActivity) AppHost.nextScreen(3000));

        // On the subscribed channel's page the same two groups sit under the Team label, hidden
        // until the toggle is clicked.
        assertEquals(View.VISIBLE, page.findViewById(R.id.SubscriptionFilters).getVisibility());
        assertEquals("Team", ((TextView) page.findViewById(R.id.subscriptionFilterTxtv)).getText().toString());
        LinearLayout boxes = page.findViewById(R.id.subscriptionContainer);
        assertEquals(2, boxes.getChildCount());
        page.findViewById(R.id.subscriptionToggleBtn).performClick();
        assertEquals(View.VISIBLE, boxes.getVisibility());
        boxes.getChildAt(0).performClick();
        // The first box is group 11, so the boxes follow the group order: 11, then 12.
        assertTrue(ChannelScreens.serverGot("<channelid>112</channelid><filterid>11</filterid><selectionstatus>1</selectionstatus>"));
    }

    @Test
    public void unsubscribingRemovesTheChannelAndTellsTheServer() throws Exception {
        SubscribeActivity page = ChannelScreens.channelPage(ChannelScreens.subscribe(ChannelScreens.startToSearch(), "council", 102));
        assertEquals("Unsubscribe", button(page));

        ChannelScreens.answer(ChannelScreens.tapSubscribe(page), null);
        // Unsubscribing sends reason 1 and deletes the local row, so Home's list ends empty.
        assertTrue(ChannelScreens.serverGot("<channelid>102</channelid><unsubscribe_reason>1</unsubscribe_reason>"));
        assertEquals(-1, ChannelScreens.status(102));
        HomeActivity home = (HomeActivity) AppHost.nextScreen(3000);
        assertEquals(0, ((ListView) home.findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void theIconOfASubscribedChannelOpensItsInbox() throws Exception {
        SearchActivity search = ChannelScreens.searchFrom(ChannelScreens.subscribe(ChannelScreens.startToSearch(), "council", 102));
        SubscribeActivity page = ChannelScreens.open(search, "council");

        page.findViewById(R.id.f_sub_channelicon).performClick();
        // The icon of a subscribed channel opens its inbox, passing both the server id 102 and the
        // local _id.
        Intent inbox = shadowOf(page).getNextStartedActivity();
        assertEquals("KastInbox", inbox.getStringExtra("FragmentToPlace"));
        assertEquals(102, inbox.getLongExtra("channelServerID", 0));
        assertEquals(ChannelScreens.column(102, "_id"), inbox.getLongExtra("channelID", 0));
        assertEquals("City Council", inbox.getStringExtra("channelName"));
    }

    @Test
    public void theChannelsSettingsAreStoredAndAutoJoinIsSent() throws Exception {
        SubscribeActivity page = ChannelScreens.channelPage(ChannelScreens.subscribe(ChannelScreens.startToSearch(), "council", 102));
        assertEquals(View.VISIBLE, page.findViewById(R.id.f_sub_channelsettinglayout).getVisibility());

        page.findViewById(R.id.channelnotify).performClick();
        // Each switch writes its column at once: turning notifications off stores 0 and disables
        // mute.
        assertEquals(0, ChannelScreens.column(102, "IsEnabledNotification"));
        assertFalse(page.findViewById(R.id.channelmute).isEnabled());
        page.findViewById(R.id.autojoingd).performClick();
        assertEquals(1, ChannelScreens.column(102, "AutoJoinOnGroupDiss"));
        // Auto-join is the switch here that also tells the server, with status 1.
        assertTrue(ChannelScreens.serverGot("<channelid>102</channelid><status>1</status>"));
        page.findViewById(R.id.autodelete).performClick();
        assertEquals(1, ChannelScreens.column(102, "HasAutoDeleteKast"));
        EditText days = page.findViewById(R.id.autodelday);
        days.setText("0");
        // Days are checked on key up: 0 is below the minimum of 1, so a toast explains and 30 is
        // stored instead.
        days.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0));
        AppHost.waitFor(() -> false, 200);
        assertEquals("days should be 1 or more days, otherwise will set to 30 days", ShadowToast.getTextOfLatestToast());
        assertEquals(30, ChannelScreens.column(102, "AutoDeleteDays"));
    }

    @Test
    public void anAuthorSeesTheChannelsStatistics() throws Exception {
        // Statistics show only to authors, so a verified device is first made an author of 102
        // through the admin endpoint, then subscribes.
        HomeActivity start = Composer.startVerified("5550170");   // an author kasts with a verified number
        AppHost.post("/admin/settings", "authors.102", LKApp.instance.settings.deviceId);   // the operator makes this device an author
        HomeActivity home = ChannelScreens.subscribe(ChannelScreens.searchFrom(start), "council", 102);
        SubscribeActivity page = ChannelScreens.channelPage(home);
        assertEquals(View.VISIBLE, page.findViewById(R.id.channelstatsfooter).getVisibility());

        page.findViewById(R.id.cf_statistics).performClick();
        assertTrue(AppHost.waitFor(() -> new ConfigLoader(page).getChannelStatistics(102).getCount() == 1, 10000));
        // Idling the paused main looper for 5 s runs the delayed refresh without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));   // the panel looks again 5 s on
        assertTrue(((TextView) page.findViewById(R.id.cs_subscribers)).getText().toString().matches("Subscribers : [1-9]\\d*"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.cs_panel).getVisibility());
        page.findViewById(R.id.cf_statistics).performClick();
        // The statistics button toggles the panel: a second click hides it.
        assertEquals(View.GONE, page.findViewById(R.id.cs_panel).getVisibility());

        // a kast published goes to each subscriber: the panel counts it sent once for each
        long subscribers = number(page, R.id.cs_subscribers);
        // Example: with 3 subscribers and 5 sent, publishing one kast must bring Sent to 8; both
        // counts are read before publishing.
        long sent = number(page, R.id.cs_sent);
        NewKastContentActivity composer = Composer.compose(home, "City Council");
        ((EditText) composer.findViewById(R.id.newk_title)).setText("Budget meeting");
        ((EditText) composer.findViewById(R.id.newk_bodytext)).setText("Thursday at seven.");
        Composer.click(composer, R.id.newk_kastit);
        // Three choice dialogs follow the kast button; taking the first of each ends with now,
        // which publishes at once.
        Composer.choose(0);
        Composer.choose(0);
        Composer.choose(0);   // now
        Composer.stored("Budget meeting");
        // Statistics are asked for again, and the stored SentCount is polled until it includes the
        // new kast.
        page.findViewById(R.id.cf_statistics).performClick();
        assertTrue(AppHost.waitFor(() -> {
            Cursor row = new ConfigLoader(page).getChannelStatistics(102);
            try {
                return row.moveToFirst() && row.getLong(row.getColumnIndexOrThrow("SentCount")) == sent + subscribers;
            } finally {
                row.close();
            }
        }, 10000));
        // Closing and reopening the panel makes it show the refreshed counts.
        page.findViewById(R.id.cf_statistics).performClick();
        page.findViewById(R.id.cf_statistics).performClick();
        assertEquals(sent + subscribers, number(page, R.id.cs_sent));
    }

    /** The count a line of the statistics panel shows ("Sent : 3"). */
    static long number(Activity page, int line) {
        // Every non-digit is dropped before parsing, so "Sent : 3" gives 3; a line with no digits
        // makes parseLong throw.
        return Long.parseLong(((TextView) page.findViewById(line)).getText().toString().replaceAll("\\D", ""));
    }

    @Test
    public void aChannelNeedingMobileAndLocationAsksForThemThenTakesARadius() throws Exception {
        SubscribeActivity page = ChannelScreens.open(ChannelScreens.startToSearch(), "watch");
        AlertDialog needs = ChannelScreens.tapSubscribe(page);
        // Channel 105 needs both a verified mobile number and a location; confirming this notice
        // opens the mobile dialog first.
        assertTrue(shadowOf(needs).getMessage().toString().startsWith("This channel requires your mobile number & location."));
        ChannelScreens.answer(needs, null);

        AlertDialog mobile = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) mobile.findViewById(R.id.a_set_name)).setText("Ann Resident");
        ((Spinner) mobile.findViewById(R.id.a_set_countrycode)).setSelection(2);
        ((EditText) mobile.findViewById(R.id.a_set_mobnumber)).setText("5551234567");
        AppHost.waitFor(() -> false, 200);
        mobile.findViewById(R.id.a_set_verifymobbutton).performClick();
        String sms = "5551234567: Your \\w+ verification code is (\\d+)";
        // The code is taken from the backend log through the pattern's one group, once the code
        // field is shown.
        assertTrue(AppHost.waitFor(() -> AppHost.fromBackendLog(sms) != null && mobile.findViewById(R.id.a_set_smscodelayout).isShown(), 10000));
        ((EditText) mobile.findViewById(R.id.a_set_smscode)).setText(AppHost.fromBackendLog(sms));
        mobile.findViewById(R.id.a_set_sendcodetoserver).performClick();
        // A new dialog, other than the mobile one, leads on to the location.
        assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != mobile, 10000));
        ChannelScreens.answer((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), null);   // now the location

        // The location screen is started for a result; the test builds it from that intent, saves
        // a point and hands RESULT_OK back to the channel page itself.
        ShadowActivity.IntentForResult location = shadowOf(page).getNextStartedActivityForResult();
        Activity map = Robolectric.buildActivity(SettingMapsActivity.class, location.intent).setup().get();
        ((EditText) map.findViewById(R.id.location_latitude)).setText("51.5");
        ((EditText) map.findViewById(R.id.location_longitude)).setText("-0.12");
        map.findViewById(R.id.location_save).performClick();
        shadowOf(page).receiveResult(location.intent, Activity.RESULT_OK, new Intent());
        HomeActivity home = (HomeActivity) AppHost.nextScreen(5000);
        // The subscription counts as done once this column of channel 105 turns 1.
        assertTrue(AppHost.waitFor(() -> ChannelScreens.column(105, "KastReceiveByUserSetting") == 1, 10000));

        page = ChannelScreens.channelPage(home);
        assertEquals(View.VISIBLE, page.findViewById(R.id.loc_setting).getVisibility());
        SeekBar radius = page.findViewById(R.id.loc_seekbar);
        radius.setProgress(25);
        // Setting progress in code does not call the stop-tracking callback, so the test calls it;
        // there the radius is stored and sent.
        shadowOf(radius).getOnSeekBarChangeListener().onStopTrackingTouch(radius);
        assertEquals(25, ChannelScreens.column(105, "KastReceivingRadious"));
        assertTrue(ChannelScreens.serverGot("<channelid>105</channelid><range>25</range>"));
        page.findViewById(R.id.vewmap).performClick();
        // View map starts the map screen for a result.
        assertEquals(MapsActivity.class.getName(), shadowOf(page).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
