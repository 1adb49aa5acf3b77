/*
 * Tests how the app handles pushes from the server and what reaches the database, open screens,
 * notifications and the messages it sends back. Each push is sent with ReadingHost.push as a type
 * and key-value pairs. Helpers from XmppServiceTest log in, subscribe to a channel by its server
 * id, poll a condition and collect sent messages. The static helpers here open a screen with
 * extras, count list rows, read view text and fetch posted notifications by id. Effects of a push
 * show up later, so most checks poll. Tests that change backend settings or static config restore
 * them in finally, since later tests share them.
 */
package com.telbeto.limekast.core.database;

import static com.telbeto.limekast.ReadingHost.push;
import static com.telbeto.limekast.ReadingHost.value;
import static com.telbeto.limekast.core.database.XmppServiceTest.sentMessages;
import static com.telbeto.limekast.core.database.XmppServiceTest.startLoggedIn;
import static com.telbeto.limekast.core.database.XmppServiceTest.subscribe;
import static com.telbeto.limekast.core.database.XmppServiceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telbeto.limekast.AppHost;
import com.telbeto.limekast.R;
import com.telbeto.limekast.activities.CabinetListActivity;
import com.telbeto.limekast.activities.HomeActivity;
import com.telbeto.limekast.activities.KastChatActivity;
import com.telbeto.limekast.activities.NewKastActivity;
import com.telbeto.limekast.activities.PendingActivity;
import com.telbeto.limekast.activities.ProfileActivity;
import com.telbeto.limekast.activities.PrviewPollActivity;
import com.telbeto.limekast.activities.UnreadActivity;
import com.telbeto.limekast.core.AppComponent;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.core.SettingsStore;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 13-18, 20-27, 29: the server's pushes and what the app makes of them. Needs the stand-ins (stubs/run). */
@RunWith(RobolectricTestRunner.class)
public class XmppHandlerTest {

    /**
     * Extras come as name-value pairs. A Long is put as a long extra; any other value is cast to
     * String, so other types throw ClassCastException, and a trailing name without a value is
     * skipped. For example, ("channelID", 5L, "FragmentToPlace", "KastInbox") gives one long and
     * one string extra. setup() takes the activity through create, start and resume.
     */
    static <T extends Activity> T open(Class<T> screen, Object... extras) {
        Intent intent = new Intent(LKApp.instance, screen);
        for (int i = 0; i + 1 < extras.length; i += 2) {
            if (extras[i + 1] instanceof Long) {
                intent.putExtra((String) extras[i], (Long) extras[i + 1]);
            } else {
                intent.putExtra((String) extras[i], (String) extras[i + 1]);
            }
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Counts the rows the ListView's adapter holds, not only the visible ones.
     */
    static int rows(Activity screen, int listId) {
        return ((ListView) screen.findViewById(listId)).getAdapter().getCount();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Gives whatever the shadow NotificationManager holds under the id: null when nothing was
     * posted or it was cancelled.
     */
    static Notification notification(int id) {
        return shadowOf((NotificationManager) LKApp.instance.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /**
     * Throws when no notification has that id, so callers check notification(id) for null first.
     */
    static String notificationText(int id) {
        return notification(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void storesPushesAndTellsTheOpenInbox() throws Exception {
        startLoggedIn();
        long channel = subscribe(101);
        Activity inbox = open(HomeActivity.class, "FragmentToPlace", "KastInbox", "channelID", channel, "channelServerID", 101L);
        // The inbox starts with one row for the subscribed channel; the push must add a second
        // while the screen is open.
        assertEquals(1, rows(inbox, R.id.list));

        push("KAST", "channelid", 101, "kastid", 7301, "title", "Road works", "description", "Main street is closed.");

        assertTrue(waitFor(() -> rows(inbox, R.id.list) == 2));
        // The description is stored against the server's kast id 7301.
        assertEquals("Main street is closed.", value("SELECT Description FROM Kasts WHERE KastServerID = 7301"));
    }

    @Test
    public void anUnsubscribeNoticeBringsNoChannelBack() throws Exception {
        startLoggedIn();
        push("USER_UNSUBSCRIBE", "channelid", 104, "kastid", 7401, "title", "Unsubscribed");
        push("KAST", "channelid", 105, "kastid", 7402, "title", "Watch report");

        // Waiting for the later kast of channel 105 gives the earlier unsubscribe notice time to
        // be handled before its absence is checked.
        assertTrue(waitFor(() -> !value("SELECT _id FROM Kasts WHERE KastServerID = 7402").isEmpty()));
        // The notice must neither create channel 104 nor store its kast.
        assertEquals("", value("SELECT _id FROM Channels WHERE ChannelServerID = 104"));
        assertEquals("", value("SELECT _id FROM Kasts WHERE KastServerID = 7401"));
    }

    @Test
    public void pollResultsReachTheOpenPoll() throws Exception {
        startLoggedIn();
        subscribe(102);
        push("POLL_NEW", "channelid", 102, "kastid", 7501, "question", "New park?", "optionnos", 2, "option1", "Yes",
                "option2", "No", "optionid1", 1, "optionid2", 2);
        assertTrue(waitFor(() -> !value("SELECT _id FROM Polls WHERE PollServerID = 7501").isEmpty()));
        // The poll screen takes the local row id, looked up from the server id 7501.
        Activity poll = open(PrviewPollActivity.class, "pollid", Long.parseLong(value("SELECT _id FROM Polls WHERE PollServerID = 7501")));
        LinearLayout options = poll.findViewById(R.id.pp_options);
        // Each option reads number, text and count in parentheses; the count starts at 0 and must
        // become 5 after the result push.
        assertEquals("1. Yes (0)", ((TextView) options.getChildAt(0)).getText().toString());

        push("POLL_RESULT", "channelid", 102, "kastid", 7501, "optioncount1", 5, "optioncount2", 2);

        assertTrue(waitFor(() -> ((TextView) options.getChildAt(0)).getText().toString().equals("1. Yes (5)")));
        // The result push also marks the poll read.
        assertEquals("1", value("SELECT IsRead FROM Polls WHERE PollServerID = 7501"));
    }

    @Test
    public void notifiesNewKastsAndPolls() throws Exception {
        startLoggedIn();
        subscribe(101);
        push("KAST", "channelid", 101, "kastid", 7601, "title", "Road works");
        // Notification 1 counts unread items: the subscribed channel already holds one, so the
        // kast makes 2 and the poll below makes 3; tapping it opens UnreadActivity.
        assertTrue(waitFor(() -> notification(1) != null && notificationText(1).equals("2 new kasts")));
        assertEquals(UnreadActivity.class.getName(), shadowOf(notification(1).contentIntent).getSavedIntent().getComponent().getClassName());

        push("POLL_NEW", "channelid", 101, "kastid", 7602, "question", "New park?", "optionnos", 1, "option1", "Yes", "optionid1", 1);

        assertTrue(waitFor(() -> notificationText(1).equals("3 new kasts")));
        // The expanded text lists each item as the channel name in capitals, ":-" and the title or
        // question.
        assertTrue(notification(1).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().contains("LIMEKAST NEWS:- New park?"));
    }

    @Test
    public void notifiesChatMessagesOfThreadsNotOpen() throws Exception {
        startLoggedIn();
        subscribe(108);
        push("KAST_CHAT", "ctid", "team-1", "ctt", 4, "channelid", 108, "kastid", 0, "cmct", 0, "cmc", "Hello", "cmfn", "Ann",
                "cmfp", "+4915112345678", "cmdid", "device-ann", "cmuid", "chat-1", "cmst", 2);
        // Chat messages use notification 2, with the sender's name and the body joined by a colon.
        assertTrue(waitFor(() -> notification(2) != null));
        assertEquals("Ann:Hello", notificationText(2));
        Intent thread = shadowOf(notification(2).contentIntent).getSavedIntent();
        assertEquals(KastChatActivity.class.getName(), thread.getComponent().getClassName());

        // Opening the thread with the notification's own intent cancels the notification.
        Activity chat = Robolectric.buildActivity(KastChatActivity.class, thread).setup().get();
        assertNull(notification(2));
        // This second message also carries cmgc 5, used below to tell the stored status from the
        // group count.
        push("KAST_CHAT", "ctid", "team-1", "ctt", 4, "channelid", 108, "kastid", 0, "cmct", 0, "cmc", "Still there?", "cmfn", "Ann",
                "cmfp", "+4915112345678", "cmdid", "device-ann", "cmuid", "chat-2", "cmst", 2, "cmgc", 5);

        assertTrue(waitFor(() -> rows(chat, R.id.kc_messagelist) == 2));
        assertEquals("2", value("SELECT Status FROM ChatMessages WHERE UniqueID = 'chat-2'"));   // not the group count
        // While the thread is open, a new message is added to its list and only vibrates for 40
        // ms; no notification is posted.
        assertNull(notification(2));
        assertEquals(40, shadowOf((Vibrator) LKApp.instance.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void notifiesPrivateChatRequestsWithTheNumberMasked() throws Exception {
        startLoggedIn();
        push("ONE_TO_ONE_CHAT_REQ_STATUS", "ctid", "oto-1", "cmrtp", 1, "cmfn", "Bob", "cmfp", "+4915198765432",
                "cmdid", "device-bob", "cmuid", "request-1");
        assertTrue(waitFor(() -> notification(2) != null));
        // The request (cmrtp 1) and the acceptance (cmrtp 2) reuse notification 2 with different
        // texts.
        assertEquals("Bob:Request for private chat", notificationText(2));
        // The number passed to the screen keeps its first four and last two characters and turns
        // the rest into X: 14 characters become 4 + 8 X + 2.
        assertEquals("+491XXXXXXXX32", shadowOf(notification(2).contentIntent).getSavedIntent().getStringExtra("titlesub"));

        push("ONE_TO_ONE_CHAT_REQ_STATUS", "ctid", "oto-1", "cmrtp", 2, "cmfn", "Bob", "cmfp", "+4915198765432",
                "cmdid", "device-bob", "cmuid", "request-2");

        assertTrue(waitFor(() -> notificationText(2).equals("Bob:Private Chat Request Accepted")));
        // After acceptance the full number is passed.
        assertEquals("+4915198765432", shadowOf(notification(2).contentIntent).getSavedIntent().getStringExtra("titlesub"));
    }

    @Test
    public void answersPingAndVersion() throws Exception {
        startLoggedIn();
        // The list is taken before the pushes and read inside the waits, so it has to show
        // messages sent afterwards.
        List<String> sent = sentMessages();
        push("PING", "date", "2024-06-01 10:00:00");
        push("VERSION", "date", "2024-06-01 10:00:01");

        // PING is answered with mtype 7 and VERSION with mtype 8, each echoing the push's date in
        // dater; the version reply also gives version 1 and the platform.
        assertTrue(waitFor(() -> sent.stream().anyMatch(body -> body.startsWith("<lkkast><mtype>7</mtype><dater>2024-06-01 10:00:00</dater>"))));
        assertTrue(waitFor(() -> sent.stream().anyMatch(body -> body.startsWith("<lkkast><mtype>8</mtype><dater>2024-06-01 10:00:01</dater>")
                && body.contains("<version>1</version><platform>android</platform>"))));
    }

    @Test
    public void holdsAnOutdatedAppAtTheUpdatePrompt() throws Exception {
        // A minimum version of 2 with an expiry far ahead puts the app, at version 1, in the
        // warning state, not yet blocked.
        AppHost.settings("minversion", "2", "verexpdate", "2999-12-31");
        try {
            startLoggedIn();
            assertTrue(waitFor(() -> notification(3) != null));
            // Notification 3 gives the expiry date, and HomeActivity still opens without
            // finishing.
            assertEquals("This version of LimeKast is supported until 2999-12-31 only. Please update the app.", notificationText(3));
            assertFalse(open(HomeActivity.class).isFinishing());

            // An expiry in the past blocks the app: it moves to PendingActivity with the update
            // button shown, and HomeActivity finishes at once.
            push("MIN_VERSION_SUPPORTED", "minversion", 2, "verexpdate", "2024-01-31");

            Activity prompt = AppHost.nextScreen(10000);
            assertEquals(PendingActivity.class, prompt.getClass());
            assertEquals("This version of LimeKast is no longer supported. Please update the app.", text(prompt.getWindow().getDecorView(), R.id.pending_message));
            assertEquals(View.VISIBLE, prompt.findViewById(R.id.pending_update).getVisibility());
            assertTrue(open(HomeActivity.class).isFinishing());
            // An empty expiry keeps the app blocked, and routing again from scratch still lands on
            // PendingActivity.
            push("MIN_VERSION_SUPPORTED", "minversion", 2, "verexpdate", "");
            assertEquals(PendingActivity.class, AppHost.nextScreen(10000).getClass());
            new SettingsStore(LKApp.instance).routeToMainScreen();
            assertEquals(PendingActivity.class, AppHost.nextScreen(5000).getClass());
        } finally {
            // Restores the backend settings so later logins are not held at the prompt.
            AppHost.settings();
        }
    }

    @Test
    public void confirmsReceiptOfKastsButNotOfSyncedOnes() throws Exception {
        startLoggedIn();
        List<String> sent = sentMessages();
        push("KAST_SYNC", "channelid", 105, "kastid", 7801, "title", "Earlier report");
        push("KAST", "channelid", 105, "kastid", 7802, "title", "Watch report");

        // A KAST push is acknowledged with mtype 11, action 1 and its kast and channel ids.
        assertTrue(waitFor(() -> sent.stream().anyMatch(body -> body.contains("<mtype>11</mtype>")
                && body.contains("<kastid>7802</kastid><channelid>105</channelid><action>1</action>"))));
        assertTrue(waitFor(() -> !value("SELECT _id FROM Kasts WHERE KastServerID = 7801").isEmpty()));
        // KAST_SYNC stores its kast but sends no receipt for it; the receipt of 7802 and the
        // stored 7801 both come first, so none is still on its way.
        assertFalse(sent.stream().anyMatch(body -> body.contains("<kastid>7801</kastid>")));
    }

    @Test
    public void appliesAppSettingsOnTheOpenHome() throws Exception {
        startLoggedIn();
        subscribe(101);
        Activity home = open(HomeActivity.class, "FragmentToPlace", "SubscribedChannel");
        ListView list = home.findViewById(R.id.list);
        // The adapter before the push, so the reload is seen as a different adapter object.
        Object shown = list.getAdapter();
        try {
            push("APP_SETTINGS", "settings", "{\"nameformat\":1,\"theme\":1,\"tabbars\":[{\"name\":\"Broadcasts\",\"sortvalue\":1,"
                    + "\"channeltype\":1,\"icon\":\"fa-home\",\"selectedicon\":\"fa-home\",\"status\":1}],\"app_intro_details\":[]}");

            // LKAPP.UI.CHANGE, sent once the settings are stored, reloads the open list
            assertTrue(waitFor(() -> list.getAdapter() != shown));
            // The tab's name from the pushed settings becomes the first row's channel-type label.
            assertEquals("Broadcasts", text(list.getAdapter().getView(0, null, list), R.id.ci_channelType));
            assertEquals("1", value("SELECT NameFormat FROM Settings"));
            // The pushed settings carry an empty app_intro_details, so hasIntro turns false.
            assertFalse(AppConfig.hasIntro);   // the pages of the login's settings are gone
        } finally {
            // AppConfig.tabs is static and would carry the pushed tabs into later tests.
            AppConfig.tabs = null;
        }
    }

    @Test
    public void keepsTheProfileFormCurrent() throws Exception {
        AppHost.settings("roles", "1");
        try {
            startLoggedIn();
            // With role 1 in the backend settings, the logged-in profile uses form 501, which must
            // be loaded before the pushes.
            assertTrue(waitFor(() -> LKApp.instance.settings.profile.formId == 501));
            Activity profile = open(ProfileActivity.class, "FROM", "Settings");

            push("FORM_MASTER", "formid", 501, "formname", "Member profile", "formhtml", "<p>Member profile, second edition</p>");
            push("ADMIN_PROFILE_DATA_UPDATE", "formid", 501, "xmldata", "<data><company>Acme</company></data>");
            push("APP_ROLE_FORM_UPDATE", "roleid", 1, "formid", 502);

            ShadowWebView form = shadowOf((android.webkit.WebView) profile.findViewById(R.id.profile_form));
            // FORM_MASTER for the current form reloads the open profile's WebView with the new
            // HTML.
            assertTrue(waitFor(() -> form.getLastLoadDataWithBaseURL().data.contains("second edition")));
            // ADMIN_PROFILE_DATA_UPDATE replaces the stored form data.
            assertTrue(waitFor(() -> LKApp.instance.settings.profile.formData.contains("Acme")));
            // APP_ROLE_FORM_UPDATE moves role 1 to form 502 in AppRoles.
            assertTrue(waitFor(() -> "502".equals(value("SELECT FormID FROM AppRoles WHERE RoleID = 1"))));
        } finally {
            AppHost.settings();
        }
    }

    @Test
    public void fetchesTheScriptBundleOnlyForANewVersion() throws Exception {
        startLoggedIn();
        File script = new File(LKApp.instance.getFilesDir(), "LK/Forms/lkforms.js");
        String url = AppHost.BACKEND + "/files/lkforms.js";
        // After login the bundle is fetched and version 1 stored; its content must equal what the
        // URL serves.
        assertTrue(waitFor(() -> "1".equals(value("SELECT JsScriptVersion FROM Settings")) && script.length() > 0));
        assertEquals(new String(new URL(url).openStream().readAllBytes(), "UTF-8"), Files.readString(script.toPath()));
        // Deleted, so any later download shows up as the file existing again.
        script.delete();

        push("JS_SCRIPT_UPDATE", "url", url, "version", 1);
        AppHost.waitFor(() -> false, 2000);
        // The same version 1 fetches nothing: after a 2000 ms pause the file is still absent.
        assertFalse(script.exists());
        push("JS_SCRIPT_UPDATE", "url", url, "version", 2);

        // A higher version is downloaded again and stored as 2.
        assertTrue(waitFor(() -> script.length() > 0 && "2".equals(value("SELECT JsScriptVersion FROM Settings"))));
    }

    @Test
    public void updatesThePrivacyLink() throws Exception {
        startLoggedIn();
        push("PRIVACY_POLICY", "url", AppHost.BACKEND + "/files/privacy2.html");

        assertTrue(waitFor(() -> AppComponent.privacyUrl.endsWith("/files/privacy2.html")));
        // The new link is kept both in AppComponent.privacyUrl and in the Settings row.
        assertEquals(AppComponent.privacyUrl, value("SELECT PrivacyURL FROM Settings"));
    }

    @Test
    public void syncsAndOpensTheCabinet() throws Exception {
        startLoggedIn();
        long channel = subscribe(101);
        Activity inbox = open(HomeActivity.class, "FragmentToPlace", "KastInbox", "channelID", channel, "channelServerID", 101L);
        MenuItem cabinet = ((Toolbar) inbox.findViewById(R.id.toolbar)).getMenu().findItem(R.id.home_cabinet);
        // The cabinet menu item is hidden until the channel's cabinet has been synced.
        assertFalse(cabinet.isVisible());

        // The zip at zipurl holds the folder tree the cabinet screens list.
        push("BULK_CABINET_DIR_SYNC", "channelid", 101, "requestid", 1, "zipurl", AppHost.BACKEND + "/files/cabinet101.zip");

        assertTrue(waitFor(() -> {
            // Idling the main looper 100 ms on each poll runs the UI work the sync posts, so the
            // menu can change.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return ((Toolbar) inbox.findViewById(R.id.toolbar)).getMenu().findItem(R.id.home_cabinet).isVisible();
        }));
        // SyncStatus reads 0 once the sync is done.
        assertEquals("0", value("SELECT SyncStatus FROM Channels WHERE ChannelServerID = 101"));
        inbox.onOptionsItemSelected(cabinet);
        CabinetListActivity top = (CabinetListActivity) AppHost.nextScreen(5000);
        assertEquals(2, rows(top, R.id.list));
        ListView folders = top.findViewById(R.id.list);
        // The second of the two top-level folders holds two entries, and tapping the second entry
        // opens it in NewKastActivity.
        folders.performItemClick(null, 1, folders.getItemIdAtPosition(1));
        Activity reports = AppHost.nextScreen(5000);
        ListView content = reports.findViewById(R.id.list);
        assertEquals(2, content.getCount());
        content.performItemClick(null, 1, content.getItemIdAtPosition(1));
        assertEquals(NewKastActivity.class, AppHost.nextScreen(5000).getClass());

        push("FOLDER_DELETE", "channelid", 101, "folderid", 3);

        // Deleting folder 3 leaves one row on the still-open top level.
        assertTrue(waitFor(() -> rows(top, R.id.list) == 1));
    }

    @Test
    public void tracksClassificationStatisticsAndDeletions() throws Exception {
        startLoggedIn();
        push("KAST_CLS_MASTER", "channelid", 106, "clsid", 5, "classification", "Status", "stateid", 1, "statename", "Open");
        push("KAST_CLS_STATE_UPDATE", "clsid", 5, "stateid", 2, "statename", "Closed");
        push("KAST", "channelid", 106, "kastid", 7901, "title", "Broken lamp", "clsid", 5, "stateid", 1);
        // Classification 5 of channel 106 starts with state 1 "Open"; state 2 "Closed" is added,
        // and the kast is filed under state 1.
        assertTrue(waitFor(() -> !value("SELECT StateName FROM ClassificationStates WHERE StateID = 2").isEmpty()
                && !value("SELECT _id FROM Kasts WHERE KastServerID = 7901").isEmpty()));
        // NewKastActivity takes the kast's and the channel's local ids, looked up from their
        // server ids.
        Activity pages = open(NewKastActivity.class, "requestFrom", "Inbox", "args", "", "kastID",
                Long.parseLong(value("SELECT _id FROM Kasts WHERE KastServerID = 7901")),
                "uniqueValue", Long.parseLong(value("SELECT _id FROM Channels WHERE ChannelServerID = 106")));
        assertEquals("Open", text(pages.getWindow().getDecorView(), R.id.classificationDetail));

        push("KAST_STATE_UPDATE", "kastid", 7901, "clsid", 5, "stateid", 2);
        push("KAST_STATISTICS", "kastid", 7901, "sent", 3, "deliverd", 2, "read", 1, "callback", 0, "urlack", 0, "location", 0,
                "mediaplayed", 0);

        // The state update changes the detail shown on the open screen to the new state's name.
        assertTrue(waitFor(() -> text(pages.getWindow().getDecorView(), R.id.classificationDetail).equals("Closed")));
        // The statistics push stores the delivered figure, 2, against the server kast id.
        assertTrue(waitFor(() -> "2".equals(value("SELECT DeliveredCount FROM KastStatistics WHERE KastServerID = 7901"))));
        push("DELETE_REQUEST", "kastid", 7901);
        // DELETE_REQUEST keeps the row and sets IsDeleted to 1.
        assertTrue(waitFor(() -> "1".equals(value("SELECT IsDeleted FROM Kasts WHERE KastServerID = 7901"))));
    }

    @Test
    public void keepsBadgeAndNotificationsInStep() throws Exception {
        // the launcher's part: a home screen that shows badges
        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.Badges");
        // The package manager gets a receiver for the badge action, so the app finds a home screen
        // to send badge counts to.
        shadowOf(LKApp.instance.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(LKApp.instance.getPackageManager()).addIntentFilterForReceiver(launcher,
                new IntentFilter("me.leolin.shortcutbadger.BADGE_COUNT_UPDATE"));
        int[] badge = {-1};
        // The local receiver keeps the last count broadcast; -1 means none has arrived yet.
        LocalBroadcastManager.getInstance(LKApp.instance).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                badge[0] = intent.getIntExtra("badge_count", -1);
            }
        }, new IntentFilter("me.leolin.shortcutbadger.BADGE_COUNT_UPDATE"));
        startLoggedIn();
        subscribe(101);
        push("POLL_NEW", "channelid", 101, "kastid", 7701, "question", "New park?", "optionnos", 1, "option1", "Yes", "optionid1", 1);
        // The channel's one item plus the poll gives a badge of 2, with notification 1 posted.
        assertTrue(waitFor(() -> badge[0] == 2 && notification(1) != null));

        Activity unread = open(UnreadActivity.class, "requestFrom", "Notification");
        // Opening the unread list from the notification cancels notification 1 and lists both
        // items.
        assertNull(notification(1));
        assertEquals(2, rows(unread, R.id.list));
        ListView list = unread.findViewById(R.id.list);
        // Picks row 0 when its column 3 holds 1 and otherwise row 1, so the poll is found
        // whichever order the rows come in.
        int poll = ((Cursor) list.getItemAtPosition(0)).getInt(3) == 1 ? 0 : 1;
        list.performItemClick(null, poll, list.getItemIdAtPosition(poll));
        assertEquals(PrviewPollActivity.class, AppHost.nextScreen(5000).getClass());

        // Opening the poll leaves one unread item, and the badge drops to 1.
        assertTrue(waitFor(() -> badge[0] == 1));
    }
}
