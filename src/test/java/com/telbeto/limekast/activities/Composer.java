package com.telbeto.limekast.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.telbeto.limekast.AppHost;
import com.telbeto.limekast.R;
import com.telbeto.limekast.core.ConfigLoader;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.media.JsBridge;
import com.telbeto.limekast.models.ComposeItem;
import com.telbeto.limekast.views.FormView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * What a user does before composing, for the composing tests (they need the stand-ins): starts the
 * app and verifies a mobile number with the SMS code the backend logged (subscribing is ReadingHost's).
 */
final class Composer {

    private Composer() {
    }

    /**
     * Starts the app, leaves the intro and verifies the US number (the app goes on to its search),
     * then opens the home screen as the next start would.
     */
    static HomeActivity startVerified(String mobile) throws Exception {
        AppHost.settings();
        Activity intro = AppHost.startApp();
        assertTrue(AppHost.waitForLogin());
        intro.onBackPressed();
        Activity first = AppHost.nextScreen(5000);
        ((EditText) first.findViewById(R.id.a_set_name)).setText("Ada Author");
        ((EditText) first.findViewById(R.id.a_set_mobnumber)).setText(mobile);
        List<String> countries = Arrays.asList(first.getResources().getStringArray(R.array.countrycode));
        ((Spinner) first.findViewById(R.id.a_set_countrycode)).setSelection(countries.indexOf("code=us phoneCode=1 name=United States"));
        AppHost.waitFor(() -> false, 200);
        String sms = "SMS to 1 " + mobile + ": Your \\S+ verification code is (\\d+)";
        String before = AppHost.fromBackendLog(sms);
        first.findViewById(R.id.a_set_verifymobbutton).performClick();
        String[] code = new String[1];
        assertTrue(AppHost.waitFor(() -> (code[0] = AppHost.fromBackendLog(sms)) != null && !code[0].equals(before), 10000));
        ((EditText) first.findViewById(R.id.a_set_smscode)).setText(code[0]);
        first.findViewById(R.id.a_set_sendcodetoserver).performClick();
        AppHost.nextScreen(5000).finish();
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** Taps a view, as a user does; what the tap posted runs. */
    static void click(Activity screen, int viewId) {
        screen.findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a row of a list, as a user does. */
    static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    /** Opens the composer's channel list from the home screen's menu. */
    static ListView channelList(HomeActivity home) throws Exception {
        shadowOf(home).clickMenuItem(R.id.home_newkast);
        return AppHost.nextScreen(5000).findViewById(R.id.f_ckl_channellist);
    }

    /** Opens the composer on the channel from the home screen. */
    static NewKastContentActivity compose(HomeActivity home, String channelName) throws Exception {
        ListView list = channelList(home);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((ComposeItem) list.getAdapter().getItem(i)).channelName.equals(channelName)) {
                tap(list, i);
            }
        }
        return (NewKastContentActivity) AppHost.nextScreen(5000);
    }

    /** Answers the screen's last request for a result, as the started screen (a picker) would. */
    static void answer(Activity screen, int resultCode, Intent data) {
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(request, resultCode, data);
    }

    /** A file on the device's storage, as the gallery hands it out. */
    static Uri galleryFile(String name, byte[] content, String mimeType) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(file.toPath(), content);
        return AppHost.pick(file, mimeType);
    }

    /** Taps an item of the dialog on screen (class, state, kast now or later). */
    static void choose(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** Waits for the kast with the title in the app's database; answers its row. */
    static Cursor stored(String title) throws Exception {
        ConfigLoader db = new ConfigLoader(LKApp.instance);
        Cursor[] row = new Cursor[1];
        assertTrue(AppHost.waitFor(() -> {
            Cursor all = db.getInboxKasts(0);
            while (all.moveToNext()) {
                if (title.equals(all.getString(all.getColumnIndex("Title")))) {
                    row[0] = db.getKast(all.getLong(all.getColumnIndex("_id")));
                    all.close();
                    return true;
                }
            }
            all.close();
            return false;
        }, 75000));   // a scheduled one comes within a minute
        return row[0];
    }

    /** A small photo, as a camera writes it. */
    static byte[] png() {
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 120, 200));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** One row of a query on the app's database. */
    static Cursor query(String sql) throws Exception {
        Cursor row = new ConfigLoader(LKApp.instance).getReadableDatabase().rawQuery(sql, null);
        assertTrue(AppHost.waitFor(() -> row.requery() && row.moveToFirst(), 15000));
        return row;
    }

    /**
     * Sends the composer's form kast; the form page's part (Robolectric runs no JavaScript) is
     * played through JsBridge: its entries are valid, and its data is the given one.
     */
    static void submitForm(NewKastContentActivity composer, String data) throws Exception {
        FormView form = composer.findViewById(R.id.formView);
        JsBridge page = (JsBridge) shadowOf(form).getJavascriptInterface("JsBridge");
        click(composer, R.id.newk_kastit);
        assertEquals("JsBridge.getDataValidation(validateForm() == true)", shadowOf(form).getLastEvaluatedJavascript());
        page.getDataValidation(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("JsBridge.getData(String(getFormData()))", shadowOf(form).getLastEvaluatedJavascript());
        page.getData(data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the stored kast from its channel's inbox on the home screen and taps its edit button. */
    static NewKastContentActivity edit(long kastId) throws Exception {
        Cursor kast = new ConfigLoader(LKApp.instance).getKast(kastId);
        Intent inbox = new Intent().putExtra("FragmentToPlace", "KastInbox")
                .putExtra("channelID", kast.getLong(kast.getColumnIndex("ChannelID"))).putExtra("channelName", "Inbox");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, inbox).setup().get();
        ListView list = home.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == kastId) {
                tap(list, i);
            }
        }
        Activity page = AppHost.nextScreen(5000);
        AppHost.waitFor(() -> page.findViewById(R.id.fki_bottomactionbtn) != null
                && page.findViewById(R.id.fki_bottomactionbtn).getVisibility() == View.VISIBLE, 5000);
        click(page, R.id.fki_bottomactionbtn);
        return (NewKastContentActivity) AppHost.nextScreen(5000);
    }
}
