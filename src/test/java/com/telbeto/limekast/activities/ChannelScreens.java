package com.telbeto.limekast.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.telbeto.limekast.AppHost;
import com.telbeto.limekast.R;
import com.telbeto.limekast.core.ConfigLoader;
import com.telbeto.limekast.core.LKApp;

import java.util.regex.Pattern;

import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A user's way through the search and channel screens (jobs 31-43), for their tests: the app's start,
 * then its screens, tapped as a person taps them. Needs the stand-ins (stubs/run).
 */
final class ChannelScreens {

    private ChannelScreens() {
    }

    /** Starts the app, waits for the login and its pushes, then goes on (Back on each first screen) to the search screen. */
    static SearchActivity startToSearch() throws Exception {
        Activity screen = AppHost.startApp();
        assertTrue(AppHost.waitForLogin());
        assertTrue(AppHost.waitFor(() -> new ConfigLoader(LKApp.instance).hasCategories(), 10000));
        while (!(screen instanceof SearchActivity)) {
            Activity next = AppHost.nextScreen(3000);
            if (next == null) {
                screen.onBackPressed();
                next = AppHost.nextScreen(3000);
            }
            screen = next;
        }
        SearchActivity search = (SearchActivity) screen;
        AppHost.waitFor(() -> search.findViewById(R.id.asc_progressspecial).getVisibility() != 0, 15000);
        return search;
    }

    /** Home's search menu item: the search screen again. */
    static SearchActivity searchFrom(HomeActivity home) throws Exception {
        home.onOptionsItemSelected(new RoboMenuItem(R.id.home_search));
        SearchActivity search = (SearchActivity) AppHost.nextScreen(3000);
        AppHost.waitFor(() -> search.findViewById(R.id.asc_progressspecial).getVisibility() != 0, 15000);
        return search;
    }

    /** Types the text and taps search; the result list once filled, or once the "not found" toast shows. */
    static ListView search(SearchActivity search, String text) throws Exception {
        ListView list = search.findViewById(R.id.asc_chnlList);
        int toasts = ShadowToast.shownToastCount();
        ((EditText) search.findViewById(R.id.asc_searchText)).setText(text);
        search.findViewById(R.id.asc_serchbutton).performClick();
        AppHost.waitFor(() -> list.getAdapter().getCount() > 0 || ShadowToast.shownToastCount() > toasts, 15000);
        return list;
    }

    /** Searches the channel and taps its row: the channel's page. */
    static SubscribeActivity open(SearchActivity search, String text) throws Exception {
        ListView list = search(search, text);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        return (SubscribeActivity) AppHost.nextScreen(3000);
    }

    /** Taps the page's subscribe (or unsubscribe) button; the dialog it opened and left open, if any. */
    static AlertDialog tapSubscribe(Activity page) {
        AlertDialog before = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        page.findViewById(R.id.f_sub_subscribeunsubscribe).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        return dialog != before && dialog.isShowing() ? dialog : null;
    }

    /** Types the answer into the dialog's field (when given) and taps OK. */
    static void answer(AlertDialog dialog, String text) {
        if (text != null) {
            ((EditText) shadowOf(dialog).getView()).setText(text);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Subscribes to the open channel the text finds: Home, once the server approved it. */
    static HomeActivity subscribe(SearchActivity search, String text, long channelId) throws Exception {
        tapSubscribe(open(search, text));
        HomeActivity home = (HomeActivity) AppHost.nextScreen(5000);
        assertTrue(AppHost.waitFor(() -> status(channelId) == 1, 10000));
        return home;
    }

    /** Home's row of the channel, then the title of its inbox: the channel's own page. */
    static SubscribeActivity channelPage(HomeActivity home) throws Exception {
        ListView channels = home.findViewById(R.id.list);
        AppHost.waitFor(() -> channels.getAdapter() != null && channels.getAdapter().getCount() > 0, 10000);
        channels.performItemClick(channels.getAdapter().getView(0, null, channels), 0, 0);
        HomeActivity inbox = (HomeActivity) AppHost.nextScreen(3000);
        inbox.findViewById(R.id.toolbar).performClick();
        return (SubscribeActivity) AppHost.nextScreen(3000);
    }

    /** A column of the subscribed (or requested) channel's row; -1 when there is no row. */
    static int column(long channelId, String name) {
        Cursor row = new ConfigLoader(LKApp.instance).getChannelByServerId(channelId);
        try {
            return row.moveToFirst() ? row.getInt(row.getColumnIndexOrThrow(name)) : -1;
        } finally {
            row.close();
        }
    }

    static int status(long channelId) {
        return column(channelId, "SubscApprovalStatus");
    }

    /** Whether the server got this device's message with the text (the part after the device id), within 10 s. */
    static boolean serverGot(String text) throws Exception {
        String message = Pattern.quote("<deviceid>" + LKApp.instance.settings.deviceId + "</deviceid>" + text);
        return AppHost.waitFor(() -> AppHost.fromBackendLog("(" + message + ")") != null, 10000);
    }
}
