/*
 * Drives the app's XMPP session end to end under Robolectric. Each test starts the app and waits
 * until the static XmppHandler.connection is authenticated, then disturbs the session: a second
 * service start, a second login, network off and on, a swiped task, or a message sent while
 * offline. It then checks that one logged-in connection remains. Every helper reads the shared
 * LKApp.instance and that static connection, so helpers that use the connection must run after
 * startLoggedIn. The last test checks that the daily alarm purges old kasts.
 */
package com.telbeto.limekast.core.database;

import static com.telbeto.limekast.ReadingHost.push;
import static com.telbeto.limekast.ReadingHost.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.telbeto.limekast.AppHost;
import com.telbeto.limekast.core.BundleStore;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.core.LimeKastService;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Jobs 10-12, 19, 28: the XMPP service. Needs the stand-ins (stubs/run). */
@RunWith(RobolectricTestRunner.class)
public class XmppServiceTest {

    /** Starts the app as a user does, waits for its XMPP login and answers the first screen it opened. */
    static Activity startLoggedIn() throws Exception {
        Activity first = AppHost.startApp();
        // Fails here if login never happens, so later helpers never dereference a null connection.
        assertTrue(AppHost.waitForLogin());
        return first;
    }

    static boolean loggedIn() {
        // The null check comes first because the static connection is null before the first login
        // and is swapped when the app reconnects.
        return XmppHandler.connection != null && XmppHandler.connection.isAuthenticated();
    }

    /** The bodies of the messages the app sends from now on over its session. */
    static List<String> sentMessages() {
        // A copy-on-write list, because the listener may add bodies from the connection's thread
        // while the test reads the list.
        List<String> bodies = new CopyOnWriteArrayList<>();
        // Only chat-type stanzas pass the filter, so the cast to Message holds. String.valueOf
        // turns a missing body into the text "null" instead of a null element.
        XmppHandler.connection.addPacketSendingListener(stanza -> bodies.add(String.valueOf(((Message) stanza).getBody())),
                MessageTypeFilter.CHAT);
        return bodies;
    }

    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // Returns false after 20000 ms, which is why callers wrap it in assertTrue.
        return AppHost.waitFor(condition, 20000);
    }

    /** Subscribes to a seed channel as the app's subscribe request (mtype 14) does; answers its local id. */
    static long subscribe(long channelId) throws Exception {
        BaseRegistration settings = LKApp.instance.settings;
        // Sent through the app's own sendMessage path, so the request travels over the live
        // session like a real one.
        settings.sendMessage("<lkkast><mtype>14</mtype><deviceid>" + settings.deviceId + "</deviceid><channelid>" + channelId
                + "</channelid><intro></intro></lkkast>", 14, "SUB", false, "");
        // Polls until the reply has set SubscApprovalStatus to 1 on the channel's row.
        assertTrue(waitFor(() -> !value("SELECT _id FROM Channels WHERE ChannelServerID = ? AND SubscApprovalStatus = 1",
                channelId).isEmpty()));
        // Drops the approval filter now that the row exists. It returns the local _id, which
        // differs from the server id channelId.
        return Long.parseLong(value("SELECT _id FROM Channels WHERE ChannelServerID = ?", channelId));
    }

    static void setNetwork(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) LKApp.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is always reported as available; only the detailed state and the isConnected flag
        // follow the argument.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected));
        // Changing the shadow alone notifies nobody. The broadcast makes the service's receiver
        // re-read the network, and idling the main looper delivers it before the caller asserts.
        XmppService.instance.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSecondStartKeepsTheSession() throws Exception {
        startLoggedIn();
        XMPPTCPConnection session = XmppHandler.connection;

        // A second start of LimeKastService must reuse the session object and must not register
        // its connectivity receiver again.
        LKApp.instance.startService(new Intent(LKApp.instance, LimeKastService.class));
        // The condition is never true, so this is a plain 3000 ms pause that gives any unwanted
        // reconnect time to happen.
        AppHost.waitFor(() -> false, 3000);

        assertSame(session, XmppHandler.connection);
        assertTrue(session.isAuthenticated());
        assertTrue(session.isSecureConnection());
        // Exactly one receiver; a second registration by the repeated start would make this two.
        assertEquals(1, shadowOf(LKApp.instance).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).size());
    }

    @Test
    public void theOldConnectionClosingLeavesTheNewOne() throws Exception {
        startLoggedIn();
        XMPPTCPConnection old = XmppHandler.connection;

        // a second login of the same resource: prosody closes the old one with a conflict
        new Thread(() -> BundleStore.from(LKApp.instance).reconnect()).start();
        // All three must hold together: a new connection object, authenticated, and the old one
        // closed.
        assertTrue(waitFor(() -> XmppHandler.connection != old && loggedIn() && !old.isConnected()));
        // Two more seconds let a late close of the old connection affect the new one before the
        // final check.
        AppHost.waitFor(() -> false, 2000);

        assertTrue(XmppHandler.connection.isAuthenticated());
    }

    @Test
    public void networkOffAndOnReconnects() throws Exception {
        startLoggedIn();
        XMPPTCPConnection old = XmppHandler.connection;

        setNetwork(false);
        // setNetwork has already idled the looper, so the offline state must be visible at once.
        assertEquals(0, LKApp.connectionState);
        setNetwork(true);

        assertTrue(waitFor(() -> XmppHandler.connection != old && loggedIn()));
        assertTrue(!old.isConnected());
    }

    @Test
    public void aSwipedTaskRestartsTheService() throws Exception {
        startLoggedIn();
        XMPPTCPConnection old = XmppHandler.connection;

        XmppService.instance.onTaskRemoved(new Intent());
        XmppService.instance.onDestroy();   // stopped before its restart: its receivers go once

        assertTrue(!old.isConnected());
        assertTrue(waitFor(() -> XmppHandler.connection != old && loggedIn()));
    }

    @Test
    public void aMessageQueuedOfflineGoesOutOnLogin() throws Exception {
        startLoggedIn();
        // Going offline and disconnecting by hand means the message cannot go out immediately and
        // must be stored in MessageQueue.
        setNetwork(false);
        XmppHandler.connection.disconnect();
        BaseRegistration settings = LKApp.instance.settings;
        // The current date and time make this body unique, so the log patterns below match only
        // this send.
        String message = "<dater>offline</dater><dates>" + settings.getCurrentDateTime() + "</dates><deviceid>" + settings.deviceId + "</deviceid>";
        settings.sendMessage("<lkkast><mtype>7</mtype>" + message + "</lkkast>", 7, "PING_PONG", true, "");
        assertEquals("0", value("SELECT IsSent FROM MessageQueue WHERE Content LIKE '%offline%'"));

        setNetwork(true);

        // acknowledged by the server: marked, or already dropped from the queue; the server's log has it once
        assertTrue(waitFor(() -> loggedIn() && "0".equals(value("SELECT COUNT(*) FROM MessageQueue WHERE Content LIKE '%offline%'"
                + " AND IsAcked = 0"))));
        // Pattern.quote keeps the body's slashes and angle brackets literal; \S+ matches whatever
        // sender the backend logs.
        String got = "XMPP from \\S+: <lkkast><mtype>7</mtype>(" + Pattern.quote(message) + ")";
        assertTrue(waitFor(() -> AppHost.fromBackendLog(got) != null));
        // Matching the body, any text, then the body again would mean a second delivery; null
        // shows it arrived once.
        assertNull(AppHost.fromBackendLog(got + "[\\s\\S]*" + got));
    }

    @Test
    public void theDailyPurgeRemovesOldKasts() throws Exception {
        startLoggedIn();
        long channel = subscribe(101);
        // Both kasts carry the same creation time, so only ReceivedOn, backdated below, separates
        // the old one from the fresh one.
        push("KAST", "channelid", 101, "kastid", 7001, "title", "Old news", "createdon", "2020-01-01 10:00:00");
        push("KAST", "channelid", 101, "kastid", 7002, "title", "Fresh news", "createdon", "2020-01-01 10:00:00");
        assertTrue(waitFor(() -> !value("SELECT _id FROM Kasts WHERE KastServerID = 7002").isEmpty()));
        KastDatabase db = new KastDatabase(LKApp.instance);
        // Auto-delete after 30 days, including unread kasts, so being unread cannot keep the old
        // kast.
        db.setAutoDelete(channel, 1);
        db.setAutoDeleteDays(channel, 30);
        db.setAutoDeleteIncludeUnread(channel, 1);
        // Thirty-one days puts kast 7001 one day past the limit; 7002, received now, stays within
        // it.
        db.getWritableDatabase().execSQL("UPDATE Kasts SET ReceivedOn = datetime('now', '-31 days') WHERE KastServerID = 7001");

        AlarmManager alarms = (AlarmManager) LKApp.instance.getSystemService(Context.ALARM_SERVICE);
        // Startup must already have scheduled the daily alarm; it is taken as the next one due.
        ShadowAlarmManager.ScheduledAlarm daily = shadowOf(alarms).peekNextScheduledAlarm();
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(daily.getTriggerAtMs());
        // Hour 14 in the test's default time zone, repeating every day.
        assertEquals(14, first.get(Calendar.HOUR_OF_DAY));
        assertEquals(AlarmManager.INTERVAL_DAY, daily.getIntervalMs());
        // Firing the alarm runs the purge now instead of waiting for the trigger time.
        shadowOf(alarms).fireAlarm(daily);

        assertTrue(waitFor(() -> value("SELECT _id FROM Kasts WHERE KastServerID = 7001").isEmpty()));
        assertEquals("Fresh news", value("SELECT Title FROM Kasts WHERE KastServerID = 7002"));
    }
}
