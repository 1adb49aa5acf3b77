package com.telbeto.limekast;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.telbeto.limekast.activities.HomeActivity;
import com.telbeto.limekast.adapters.KastPagerAdapter;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.core.database.BaseRegistration;
import com.telbeto.limekast.core.database.KastDatabase;
import com.telbeto.limekast.download.DownloadManager;

import org.robolectric.Robolectric;

/**
 * The reading tests' part: the app started as a user starts it, subscriptions made as the subscribe
 * page makes them, the operator's pushes (stubs/README.md) to this device, and the screens that lead
 * to a kast.
 */
public final class ReadingHost {
    /** A server id no earlier run used (the backend keeps its counts). */
    private static long nextId = System.currentTimeMillis();

    private ReadingHost() {
    }

    public static long newId() {
        return ++nextId;
    }

    /**
     * Starts the app from its launcher on the seed's deployment with these operator settings (name,
     * value, ...), and waits for this device's XMPP login and the pushes after it.
     */
    public static BaseRegistration start(String... settings) throws Exception {
        AppHost.settings(settings);
        AppHost.startApp();
        assertTrue(AppHost.waitForLogin());
        return LKApp.instance.settings;
    }

    /** The download queue starts again, as when the app starts again. */
    public static void restartDownloads() throws Exception {
        AppHost.dropDownloadQueue();
        DownloadManager.resumeQueue();
    }

    /**
     * Subscribes to a seed channel as the subscribe page does (its row, then mtype 14) and waits for the
     * approval and the author update that follows.
     */
    public static long subscribe(long serverChannelId, String name, int type) throws Exception {
        Bundle channel = new Bundle();
        channel.putLong("serverChannelID", serverChannelId);
        channel.putString("channelName", name);
        channel.putInt("ChannelType", type);
        KastDatabase db = new KastDatabase(LKApp.instance);
        long channelId = db.insertChannel(channel, false);
        BaseRegistration settings = LKApp.instance.settings;
        settings.sendMessage("<lkkast><mtype>14</mtype><deviceid>" + settings.deviceId + "</deviceid><channelid>"
                + serverChannelId + "</channelid><intro></intro></lkkast>", 14, "SUB", false, "");
        assertTrue(AppHost.waitFor(() -> value("SELECT SubscApprovalStatus FROM Channels WHERE _id = " + channelId).equals("1"), 15000));
        AppHost.waitFor(() -> false, 1500);   // the author update that follows
        return channelId;
    }

    /** The operator pushes an {@code <lkkast>} of msgtype with these elements to this device. */
    public static void push(String msgtype, Object... namesAndValues) throws Exception {
        StringBuilder xml = new StringBuilder("<lkkast><msgtype>").append(msgtype).append("</msgtype>");
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            xml.append('<').append(namesAndValues[i]).append('>').append(String.valueOf(namesAndValues[i + 1])
                    .replace("&", "&amp;").replace("<", "&lt;")).append("</").append(namesAndValues[i]).append('>');
        }
        AppHost.post("/admin/push", "deviceid", LKApp.instance.settings.deviceId, "xml", xml + "</lkkast>");
    }

    /** Pushes a KAST of the channel and waits until it is stored; answers its local id. */
    public static long kast(long serverChannelId, long serverKastId, Object... namesAndValues) throws Exception {
        Object[] fields = new Object[namesAndValues.length + 6];
        System.arraycopy(new Object[]{"kastid", serverKastId, "channelid", serverChannelId, "createdon", "2026-05-04 10:30:00"}, 0, fields, 0, 6);
        System.arraycopy(namesAndValues, 0, fields, 6, namesAndValues.length);
        push("KAST", fields);
        return localKast(serverKastId);
    }

    /** Waits until the kast of that server id is stored; answers its local id. */
    public static long localKast(long serverKastId) throws Exception {
        String query = "SELECT _id FROM Kasts WHERE KastServerID = " + serverKastId;
        assertTrue(AppHost.waitFor(() -> !value(query).isEmpty(), 15000));
        return Long.parseLong(value(query));
    }

    /** The first column of the first row of a query on the app's database (with its arguments), "" for none. */
    public static String value(String sql, Object... args) {
        String[] values = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = String.valueOf(args[i]);
        }
        Cursor cursor = new KastDatabase(LKApp.instance).getReadableDatabase().rawQuery(sql, values);
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : "";
        } finally {
            cursor.close();
        }
    }

    /** Opens the channel's inbox as its subscribe page does. */
    public static HomeActivity inbox(long channelId, long serverChannelId, String name) {
        Intent intent = new Intent(LKApp.instance, HomeActivity.class).putExtra("FragmentToPlace", "KastInbox")
                .putExtra("channelServerID", serverChannelId).putExtra("channelID", channelId).putExtra("channelName", name);
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    /** Taps the row of the list whose id is that, and answers the screen that opens. */
    public static Activity tap(ListView list, long id) throws Exception {
        for (int position = 0; position < list.getCount(); position++) {
            if (list.getItemIdAtPosition(position) == id) {
                list.performItemClick(null, position, id);
                return AppHost.nextScreen(5000);
            }
        }
        throw new AssertionError("no row " + id);
    }

    /** Opens the kast from its channel's inbox. */
    public static Activity open(long channelId, long serverChannelId, long kastId) throws Exception {
        HomeActivity home = inbox(channelId, serverChannelId, "");
        return tap((ListView) home.findViewById(R.id.list), kastId);
    }

    /** The page on screen of a kast pager. */
    public static Fragment page(Activity pager) {
        ViewPager view = (ViewPager) pager.findViewById(R.id.a_kast_pager);
        return (Fragment) ((KastPagerAdapter) view.getAdapter()).instantiateItem(view, view.getCurrentItem());
    }
}
