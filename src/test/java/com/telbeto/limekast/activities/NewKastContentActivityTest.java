package com.telbeto.limekast.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.telbeto.limekast.AppHost;
import com.telbeto.limekast.R;
import com.telbeto.limekast.ReadingHost;
import com.telbeto.limekast.core.ConfigLoader;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.media.ChatMediaManager;
import com.telbeto.limekast.media.JsBridge;
import com.telbeto.limekast.models.ChannelItem;
import com.telbeto.limekast.models.ComposeItem;
import com.telbeto.limekast.views.FormView;

import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The composer's jobs from the app's start through the stand-ins (stubs/run). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewKastContentActivityTest {

    @Test
    public void channelListHoldsTheChannelsItOpens() throws Exception {
        HomeActivity home = Composer.startVerified("5550155");
        ReadingHost.subscribe(101, "LimeKast News", 1);
        ReadingHost.subscribe(102, "City Council", 2);
        ReadingHost.subscribe(107, "Incident Reports", 3);
        ReadingHost.subscribe(108, "Team Chat", 4);
        ReadingHost.subscribe(111, "Resource Directory", 7);

        ListView list = Composer.channelList(home);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((ComposeItem) list.getAdapter().getItem(i)).channelName);
        }
        // 102's subscribers may kast (the server's author update), 107 takes anyone's kasts, 108 is a chat
        assertEquals(List.of("City Council", "Incident Reports", "Team Chat"), names);
        Composer.tap(list, 2);
        assertEquals(KastChatActivity.class, AppHost.nextScreen(5000).getClass());
    }

    @Test
    public void textKastReachesTheSubscribersOrTheRefusalIsShown() throws Exception {
        HomeActivity home = Composer.startVerified("5550156");
        ReadingHost.subscribe(102, "City Council", 2);
        NewKastContentActivity composer = Composer.compose(home, "City Council");
        ((EditText) composer.findViewById(R.id.newk_title)).setText("Pothole on Elm Street");
        ((EditText) composer.findViewById(R.id.newk_bodytext)).setText("A deep one near number 12.");
        Composer.click(composer, R.id.newk_moreoptionbtn);
        ((EditText) composer.findViewById(R.id.newk_moreoptioncallback)).setText("2079460000");
        ((Spinner) composer.findViewById(R.id.newk_moreoptioncallbackCC)).setSelection(Arrays.asList(composer.getResources()
                .getStringArray(R.array.countrycode)).indexOf("code=gb phoneCode=44 name=United Kingdom"));
        shadowOf(Looper.getMainLooper()).idle();
        Composer.click(composer, R.id.newk_kastit);
        Composer.choose(0);   // classification Roads
        Composer.choose(1);   // state Fixed (a subscriber kasts at once: no schedule choice)

        Cursor kast = Composer.stored("Pothole on Elm Street");
        assertEquals("A deep one near number 12.", kast.getString(kast.getColumnIndex("Description")));
        assertEquals(2, kast.getLong(kast.getColumnIndex("KastClassificationStatusID")));
        assertEquals("+442079460000", kast.getString(kast.getColumnIndex("CallBackNumber")));
        assertEquals(1, kast.getInt(kast.getColumnIndex("IsRead")));   // the author's own copy
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Your kast is sent.", message.getText().toString());

        // unsubscribed meanwhile: the server refuses, the screen says so and stays
        LKApp.instance.settings.sendMessage("<lkkast><mtype>15</mtype><deviceid>" + LKApp.instance.settings.deviceId
                + "</deviceid><channelid>102</channelid><unsubscribe_reason>1</unsubscribe_reason></lkkast>", 15, "UNSUB", false, "");
        AppHost.waitFor(() -> false, 1000);
        composer = Composer.compose(home, "City Council");
        ((EditText) composer.findViewById(R.id.newk_title)).setText("Second");
        ((EditText) composer.findViewById(R.id.newk_bodytext)).setText("Too late.");
        Composer.click(composer, R.id.newk_kastit);
        Composer.choose(0);
        Composer.choose(0);
        AppHost.waitFor(() -> ShadowToast.showedToast(LKApp.instance.getString(R.string.toast_errorsubmit)), 10000);
        assertTrue(ShadowToast.showedToast(LKApp.instance.getString(R.string.toast_errorsubmit)));
        assertFalse(composer.isFinishing());
    }

    @Test
    public void mediaIsAttachedRemovedAndSent() throws Exception {
        HomeActivity home = Composer.startVerified("5550157");
        ReadingHost.subscribe(102, "City Council", 2);
        NewKastContentActivity composer = Composer.compose(home, "City Council");

        Composer.click(composer, R.id.newk_showimagebtn);
        Composer.answer(composer, Activity.RESULT_OK, new Intent().setData(Composer.galleryFile("elm.png", Composer.png(), "image/png")));
        assertEquals(View.VISIBLE, composer.findViewById(R.id.image_player).getVisibility());
        assertEquals(1, composer.mediaType);
        Composer.click(composer, R.id.newk_mediaremove);
        assertEquals(View.GONE, composer.findViewById(R.id.image_player).getVisibility());
        assertEquals("", composer.mediaPath);

        Composer.click(composer, R.id.newk_showaudiobtn);
        Composer.answer(composer, Activity.RESULT_OK, new Intent().setData(Composer.galleryFile("long.mp3", new byte[11 << 20], "audio/mpeg")));
        assertEquals("11 Mb", ((TextView) composer.findViewById(R.id.newk_mediasizeinfo)).getText().toString());
        ((EditText) composer.findViewById(R.id.newk_title)).setText("Council meeting");
        Composer.click(composer, R.id.newk_kastit);
        assertEquals(LKApp.instance.getString(R.string.toast_maxsize) + " 10Mb", ShadowToast.getTextOfLatestToast());
        Composer.click(composer, R.id.newk_mediaremove);

        // a kast with each kind of media: the subscribers' copy carries the served file
        int[] buttons = {R.id.newk_showimagebtn, R.id.newk_showvideobtn, R.id.newk_showaudiobtn, R.id.newk_showpdfbtn};
        String[][] files = {{"elm.jpg", "image/jpeg"}, {"meeting.mp4", "video/mp4"}, {"minutes.mp3", "audio/mpeg"}, {"agenda.pdf", ""}};
        for (int kind = 0; kind < 4; kind++) {
            byte[] content = new byte[30000 + kind];
            new java.util.Random(kind).nextBytes(content);
            Uri picked = Composer.galleryFile(files[kind][0], content, files[kind][1]);
            Composer.click(composer, buttons[kind]);   // a PDF comes from the document browser as its path
            Composer.answer(composer, Activity.RESULT_OK, new Intent().setData(kind == 3
                    ? Uri.parse(new File(Environment.getExternalStorageDirectory(), files[kind][0]).getPath()) : picked));
            ((EditText) composer.findViewById(R.id.newk_title)).setText("Council meeting " + kind);
            Composer.click(composer, R.id.newk_kastit);
            Composer.choose(0);
            Composer.choose(0);
            Cursor kast = Composer.stored("Council meeting " + kind);
            assertEquals(kind + 1, kast.getInt(kast.getColumnIndex("URLPath")));
            assertArrayEquals(content, new URL(kast.getString(kast.getColumnIndex("URL"))).openStream().readAllBytes());
            composer = Composer.compose(home, "City Council");
        }
    }

    @Test
    public void pollGoesOutAndEqualOptionsAreRefused() throws Exception {
        HomeActivity home = Composer.startVerified("5550158");
        ReadingHost.subscribe(102, "City Council", 2);
        NewKastContentActivity composer = Composer.compose(home, "City Council");
        Composer.click(composer, R.id.newk_rb_poll);
        ((EditText) composer.findViewById(R.id.newk_title)).setText("Which day for the clean-up?");
        ((EditText) composer.findViewById(R.id.newk_polloption1)).setText("Saturday");
        ((EditText) composer.findViewById(R.id.newk_polloption2)).setText("Sunday");
        Composer.click(composer, R.id.newk_polloptadd);
        ((EditText) composer.findViewById(R.id.newk_polloption3)).setText("Saturday ");
        Composer.click(composer, R.id.newk_kastit);
        assertEquals(LKApp.instance.getString(R.string.toast_polloptnoteq), ShadowToast.getTextOfLatestToast());

        ((EditText) composer.findViewById(R.id.newk_polloption3)).setText("Either");
        Composer.click(composer, R.id.newk_kastit);
        Cursor poll = Composer.query("SELECT p.Question, p.OptionCount, p.IsRead, o.OptionText FROM Polls p JOIN PollOptions o"
                + " ON o.PollID = p._id WHERE o.OptionNo = 3");
        assertEquals("Which day for the clean-up?", poll.getString(0));
        assertEquals(3, poll.getInt(1));
        assertEquals(1, poll.getInt(2));
        assertEquals("Either", poll.getString(3));
    }

    @Test
    public void previewShowsTheKastAndThePoll() throws Exception {
        HomeActivity home = Composer.startVerified("5550159");
        ReadingHost.subscribe(102, "City Council", 2);
        NewKastContentActivity composer = Composer.compose(home, "City Council");
        ((EditText) composer.findViewById(R.id.newk_title)).setText("Street party");
        ((EditText) composer.findViewById(R.id.newk_bodytext)).setText("Saturday from noon.");
        Composer.click(composer, R.id.newk_preview);
        Activity preview = AppHost.nextScreen(5000);
        assertEquals(PreviewKastActivity.class, preview.getClass());
        assertEquals("Street party", ((TextView) preview.findViewById(R.id.pk_title)).getText().toString());
        assertEquals("Saturday from noon.", ((TextView) preview.findViewById(R.id.pk_content)).getText().toString());

        Composer.click(composer, R.id.newk_rb_poll);
        ((EditText) composer.findViewById(R.id.newk_polloption1)).setText("Yes");
        ((EditText) composer.findViewById(R.id.newk_polloption2)).setText("No");
        Composer.click(composer, R.id.newk_preview);
        preview = AppHost.nextScreen(5000);
        assertEquals(PrviewPollActivity.class, preview.getClass());
        assertEquals(2, ((ViewGroup) preview.findViewById(R.id.pp_options)).getChildCount());
    }

    @Test
    public void formKastSendsTheFormDataAndItsMediaGoesToTheEditor() throws Exception {
        HomeActivity home = Composer.startVerified("5550160");
        ReadingHost.subscribe(107, "Incident Reports", 3);
        NewKastContentActivity composer = Composer.compose(home, "Incident Reports");
        assertEquals("Incident report", ((TextView) composer.findViewById(R.id.newk_title)).getText().toString());
        FormView form = composer.findViewById(R.id.formView);
        JsBridge page = (JsBridge) shadowOf(form).getJavascriptInterface("JsBridge");
        page.onPageLoadFinish();

        page.getMediaFromGalery(1, "photo");
        Composer.answer(composer, Activity.RESULT_OK, new Intent().setData(Composer.galleryFile("hole.png", Composer.png(), "image/png")));
        Activity editor = AppHost.nextScreen(5000);
        assertEquals(ImageEditorActivity.class, editor.getClass());
        assertTrue(editor.getIntent().getStringExtra("selectedmedia").endsWith("hole.png"));
        assertEquals(601, editor.getIntent().getLongExtra("formId", 0));

        Composer.submitForm(composer, "<data><place>Elm Street</place><what>Pothole</what><photo></photo></data>");
        Cursor kast = Composer.stored("Incident report");
        assertEquals(601, kast.getLong(kast.getColumnIndex("ServerFromId")));
        assertEquals("<data><place>Elm Street</place><what>Pothole</what><photo></photo></data>",
                kast.getString(kast.getColumnIndex("Description")));
    }

    @Test
    public void ownFormKastIsUpdated() throws Exception {
        HomeActivity home = Composer.startVerified("5550161");
        ReadingHost.subscribe(107, "Incident Reports", 3);
        NewKastContentActivity composer = Composer.compose(home, "Incident Reports");
        Composer.submitForm(composer, "<data><place>Oak Road</place><what>Flood</what><photo></photo></data>");
        long kastId = Composer.stored("Incident report").getLong(0);

        NewKastContentActivity editor = Composer.edit(kastId);
        assertEquals(LKApp.instance.getString(R.string.update), ((TextView) editor.findViewById(R.id.newk_kastit)).getText().toString());
        FormView form = editor.findViewById(R.id.formView);
        ((JsBridge) shadowOf(form).getJavascriptInterface("JsBridge")).onPageLoadFinish();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(form).getLastEvaluatedJavascript().contains("Oak Road"));   // the stored data filled in
        Composer.submitForm(editor, "<data><place>Oak Road</place><what>Flood, now cleared</what><photo></photo></data>");
        assertTrue(AppHost.waitFor(() -> {
            Cursor kast = new ConfigLoader(LKApp.instance).getKast(kastId);
            return kast.getString(kast.getColumnIndex("Description")).contains("now cleared") && kast.getInt(kast.getColumnIndex("HasNewUpdate")) == 1;
        }, 10000));
    }

    @Test
    public void scheduledKastArrivesAtItsTime() throws Exception {
        HomeActivity home = Composer.startVerified("5550162");
        AppHost.post("/admin/settings", "authors.102", LKApp.instance.settings.deviceId);
        ReadingHost.subscribe(102, "City Council", 2);
        NewKastContentActivity composer = Composer.compose(home, "City Council");
        ((EditText) composer.findViewById(R.id.newk_title)).setText("Road closed");
        ((EditText) composer.findViewById(R.id.newk_bodytext)).setText("Elm Street, for the market.");
        Composer.click(composer, R.id.newk_kastit);
        Composer.choose(0);
        Composer.choose(0);
        Composer.choose(1);   // an author may schedule
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, at.get(Calendar.SECOND) < 45 ? 1 : 2);   // the next minute, or the one after
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:00");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog, 10000);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Your kast is scheduled for " + utc.format(at.getTime()) + " UTC.", message.getText().toString());
        Cursor kast = Composer.stored("Road closed");
        assertTrue(System.currentTimeMillis() >= at.getTimeInMillis());
        assertEquals(utc.format(at.getTime()), kast.getString(kast.getColumnIndex("CreatedOn")));
    }

    @Test
    public void editorSavesTheDirectoryRecord() throws Exception {
        Composer.startVerified("5550100");   // the number the record names as its editor
        ReadingHost.subscribe(111, "Resource Directory", 7);
        long recordId = Composer.stored("Town library").getLong(0);

        NewKastContentActivity editor = Composer.edit(recordId);
        assertEquals(LKApp.instance.getString(R.string.save), ((TextView) editor.findViewById(R.id.newk_kastit)).getText().toString());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.audio_player).getVisibility());
        Bundle state = new Bundle();
        editor.onSaveInstanceState(state);   // the record's audio, as the screen keeps it when rebuilt
        assertEquals(3, state.getBundle("mpBundle").getInt("mediatype"));
        Composer.submitForm(editor, "<data><title>Town library</title><address>1 Main Street</address><hours>8-20</hours><document></document></data>");
        AppHost.waitFor(editor::isFinishing, 10000);
        assertTrue(editor.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertTrue(AppHost.waitFor(() -> Composer.stored("Town library").getString(5).contains("8-20"), 10000));
    }

    @Test
    public void uploadIsCancelledAtMostThreeTimes() throws Exception {
        HomeActivity home = Composer.startVerified("5550165");
        ReadingHost.subscribe(102, "City Council", 2);
        NewKastContentActivity composer = Composer.compose(home, "City Council");
        ((EditText) composer.findViewById(R.id.newk_title)).setText("Meeting recording");
        composer.findViewById(R.id.newk_showvideobtn).performClick();
        Composer.answer(composer, Activity.RESULT_OK, new Intent().setData(Composer.galleryFile("rec.mp4", new byte[8 << 20], "video/mp4")));
        for (int tries = 1; tries <= 4; tries++) {
            Composer.click(composer, R.id.newk_kastit);
            Composer.choose(0);
            Composer.choose(0);
            ShadowToast.reset();
            Composer.click(composer, R.id.newk_cancelupload);
            assertEquals(tries <= 3, ShadowToast.showedToast(LKApp.instance.getString(R.string.toast_kastcancelled)));
            assertEquals(tries <= 3 ? View.GONE : View.VISIBLE, composer.findViewById(R.id.newk_upload).getVisibility());
        }
    }

    @Test
    public void backDiscardsTheDraft() throws Exception {
        HomeActivity home = Composer.startVerified("5550166");
        ReadingHost.subscribe(102, "City Council", 2);
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Composer.galleryFile("fair.png", Composer.png(), "image/png"));
        ShareActivity target = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        Composer.tap(target.findViewById(R.id.list), 0);
        NewKastContentActivity composer = (NewKastContentActivity) AppHost.nextScreen(5000);
        File drafts = new File(composer.getFilesDir(), "LK/imageprocesser");
        assertEquals(1, drafts.list().length);   // the shared photo, copied for the draft
        // refused (unsubscribed meanwhile): the photo stays for another try
        LKApp.instance.settings.sendMessage("<lkkast><mtype>15</mtype><deviceid>" + LKApp.instance.settings.deviceId
                + "</deviceid><channelid>102</channelid><unsubscribe_reason>1</unsubscribe_reason></lkkast>", 15, "UNSUB", false, "");
        AppHost.waitFor(() -> false, 1000);
        ((EditText) composer.findViewById(R.id.newk_title)).setText("Fair on Saturday");
        Composer.click(composer, R.id.newk_kastit);
        Composer.choose(0);
        Composer.choose(0);
        assertTrue(AppHost.waitFor(() -> ShadowToast.showedToast(LKApp.instance.getString(R.string.toast_errorsubmit)), 10000));
        assertEquals(1, drafts.list().length);
        composer.onBackPressed();
        assertEquals(0, drafts.list().length);
        assertTrue(composer.isFinishing());
    }

    @Test
    public void sharedTextGoesIntoAChannelAndIntoEachKindOfChat() throws Exception {
        Composer.startVerified("5550164");
        ReadingHost.subscribe(102, "City Council", 2);
        ReadingHost.subscribe(108, "Team Chat", 4);
        Cursor notice = Composer.stored("City Council");   // the subscription's notice, a kast with its chat
        ConfigLoader db = new ConfigLoader(LKApp.instance);
        db.insertChatThread("kast-chat-1", 1, notice.getLong(0), notice.getLong(notice.getColumnIndex("ChannelID")), "dev-1", "Ada Author");
        db.insertChatThread("", 5, 0, 0, "bob-device", "Bob");

        for (ChannelItem.Kind kind : ChannelItem.Kind.values()) {
            Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Seen on the news " + kind);
            ListView targets = Robolectric.buildActivity(ShareActivity.class, share).setup().get().findViewById(R.id.list);
            for (int i = targets.getAdapter().getCount() - 1; i >= 0; i--) {
                if (((ChannelItem) targets.getAdapter().getItem(i)).kind == kind) {
                    Composer.tap(targets, i);
                    break;
                }
            }
            Activity screen = AppHost.nextScreen(5000);
            int input = kind == ChannelItem.Kind.Kast ? R.id.newk_bodytext : R.id.kc_messagetext;
            assertEquals("Seen on the news " + kind, ((EditText) screen.findViewById(input)).getText().toString());
            assertEquals(null, ShareActivity.sharedIntent);
        }
    }

    @Test
    public void pickedPhotoIsCompressedAndCropped() throws Exception {
        HomeActivity home = Composer.startVerified("5550168");
        ReadingHost.subscribe(102, "City Council", 2);
        NewKastContentActivity composer = Composer.compose(home, "City Council");
        Bitmap noise = Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888);
        Random random = new Random(3);
        for (int y = 0; y < 800; y++) {
            for (int x = 0; x < 1000; x++) {
                noise.setPixel(x, y, random.nextInt() | 0xff000000);
            }
        }
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        noise.compress(Bitmap.CompressFormat.PNG, 100, photo);
        Uri picked = Composer.galleryFile("market.png", photo.toByteArray(), "image/png");
        assertEquals(null, new ChatMediaManager(composer).compressImageForUpload(Composer.galleryFile("notes.png", new byte[100], "image/png"), false));

        Composer.click(composer, R.id.newk_showimagebtn);
        Composer.answer(composer, Activity.RESULT_OK, new Intent().setData(picked));
        ((EditText) composer.findViewById(R.id.newk_title)).setText("Market day");
        Composer.click(composer, R.id.newk_kastit);   // over 1 MiB: recompressed first
        File sent = new File(composer.mediaPath);
        assertEquals(new File(composer.getFilesDir(), "LK/imageprocesser"), sent.getParentFile());
        assertTrue(sent.getName().endsWith(".jpeg") && sent.length() > 0 && sent.length() < 1048576);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        Composer.click(composer, R.id.ip_change);
        Composer.answer(composer, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = shadowOf(composer).getNextStartedActivityForResult().intent;
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        AppHost.waitFor(() -> false, 1000);
        cropper.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
        assertTrue(AppHost.waitFor(cropper::isFinishing, 10000));
        shadowOf(composer).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        assertEquals(Crop.getOutput(crop).getPath(), composer.mediaPath);
        assertTrue(new File(composer.mediaPath).length() > 0);
    }
}
