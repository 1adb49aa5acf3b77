/*
 * Exercises JsBridge as a form page's script would call it, in two places: the settings profile
 * form and a channel's new-kast composer. The first test pushes a role with profile form 501 and a
 * custom field, then opens the profile row. It follows one media request through the gallery
 * picker, the ImageEditorActivity upload and setMediaResult back to the page. Then it saves data,
 * checks that it syncs, and checks that reopening shows it again. The second test pushes a form
 * for channel 107 and checks which picker each media type starts. lastScript pauses so that
 * scripts the bridge posted to the main thread have run before the last one is read.
 */
package com.telbeto.limekast.media;

import static com.telbeto.limekast.ReadingHost.push;
import static com.telbeto.limekast.activities.SettingListActivityTest.openRow;
import static com.telbeto.limekast.activities.SettingListActivityTest.openSettings;
import static com.telbeto.limekast.activities.SettingListActivityTest.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.telbeto.limekast.AppHost;
import com.telbeto.limekast.R;
import com.telbeto.limekast.activities.DocBrowserActivity;
import com.telbeto.limekast.activities.ImageEditorActivity;
import com.telbeto.limekast.activities.NewKastContentActivity;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.core.database.KastDatabase;
import com.telbeto.limekast.views.FormView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Needs the stand-ins (stubs/run). Robolectric runs no JavaScript: the test calls JsBridge as the form page would. */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {

    static JsBridge bridge(Activity screen, int formView) {
        // Finds the bridge by the name it is registered under on the FormView.
        return (JsBridge) shadowOf((FormView) screen.findViewById(formView)).getJavascriptInterface("JsBridge");
    }

    /** The script the app last ran in the page, once the main thread ran what the bridge posted. */
    static String lastScript(Activity screen, int formView) throws Exception {
        AppHost.waitFor(() -> false, 200);
        return shadowOf((FormView) screen.findViewById(formView)).getLastEvaluatedJavascript();
    }

    @Test
    public void theProfileFormIsFilledCheckedAndSavedThroughTheBridge() throws Exception {
        Activity settings = openSettings();
        // one role on offer: the app takes it and its profile form (501); a profile field makes the row open the profile
        push("APP_ROLES", "approle_form_mapping", "[{\"roleid\":1,\"rolename\":\"Member\",\"formid\":501}]");
        push("DEVICE_PROFILE_CUSTOM_FIELD", "fields", "[{\"field_id\":1,\"field_name\":\"Company\",\"status\":1}]");
        assertTrue(AppHost.waitFor(() -> LKApp.instance.settings.profile.formId == 501
                && new KastDatabase(settings).getForm(501).getCount() == 1, 10000));
        Activity profile = openRow(settings, 1);
        JsBridge page = bridge(profile, R.id.profile_form);

        page.getDataValidation(false);
        // A failed validation runs no script; nothing has been evaluated yet.
        assertNull(lastScript(profile, R.id.profile_form));

        // the form's photo field: picked from the gallery, uploaded by its editor, its URL handed back to the field
        page.getMediaFromGalery(1, "photo");
        // The bridge posts the picker launch; idling the main looper runs it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(profile).getNextStartedActivityForResult().intent;
        // Media type 1 opens the image collection.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString(), picker.getDataString());
        File photo = new File(Environment.getExternalStorageDirectory(), "member.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // AppHost.pick supplies a content URI for the file. Returning it makes the profile start
        // the image editor with the file's path as selectedmedia.
        shadowOf(profile).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(AppHost.pick(photo, "image/png")));
        Intent request = shadowOf(profile).getNextStartedActivityForResult().intent;
        Activity editor = Robolectric.buildActivity(ImageEditorActivity.class, request).setup().get();
        assertEquals(photo.getPath(), request.getStringExtra("selectedmedia"));
        editor.findViewById(R.id.editor_upload).performClick();
        // The upload finishes the editor once the server has the file.
        assertTrue(AppHost.waitFor(editor::isFinishing, 10000));
        // Hands the editor's result back to the profile as the system would.
        shadowOf(profile).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // Escaped slashes are restored before matching. The script returns the uploaded URL, media
        // type 1 and the field name photo.
        assertTrue(lastScript(profile, R.id.profile_form).replace("\\/", "/").matches("setMediaResult\\(\"http://localhost:18080/files/form-[^\"]+\\.png\",1,\"photo\"\\)"));

        page.getDataValidation(true);
        // Valid data makes the app ask the page for its data through the bridge.
        assertEquals("JsBridge.getData(String(getFormData()))", lastScript(profile, R.id.profile_form));
        page.getData("{\"membership\":\"M-17\"}");
        // formSynced turns true after the server accepts the data.
        assertTrue(AppHost.waitFor(() -> LKApp.instance.settings.formSynced, 10000));
        assertEquals("{\"membership\":\"M-17\"}", LKApp.instance.settings.formData);
        assertTrue(profile.isFinishing());

        Activity again = openRow(settings, 1);
        bridge(again, R.id.profile_form).onPageLoadFinish();
        // Reopening loads the saved JSON as an escaped JavaScript string, with false as the second
        // argument.
        assertEquals("setFormData(\"{\\\"membership\\\":\\\"M-17\\\"}\",false)", lastScript(again, R.id.profile_form));
    }

    @Test
    public void aFormAsksForMediaByType() throws Exception {
        startApp();
        push("DIR_ADV_PROPERTIES", "channelid", "107", "formids", "601");
        push("FORM_MASTER", "formid", "601", "formname", "Incident report", "formhtml", "<html></html>",
                "viewhtml", "<html></html>", "formfieldsxml", "");
        // Waits until the channel's form link and the form itself are both stored.
        assertTrue(AppHost.waitFor(() -> new KastDatabase(LKApp.instance).countChannelForms(107) == 1, 10000));
        // the composer of a type 3 channel with one form, as the new kast list opens it
        Bundle channel = new Bundle();
        channel.putString("channelName", "Incident Reports");
        channel.putLong("serverChannelID", 107);
        channel.putInt("channelType", 3);
        channel.putInt("kastType", 1);
        Activity composer = Robolectric.buildActivity(NewKastContentActivity.class,
                new Intent().putExtra("intentparam", channel)).setup().get();
        JsBridge page = bridge(composer, R.id.formView);

        String[] pickers = {MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString(),
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()};
        // Types 1 to 3 map in order to images, video and audio, each started as ACTION_PICK on
        // that collection.
        for (int type = 1; type <= 3; type++) {
            page.getMediaFromGalery(type, "evidence");
            Intent picker = shadowOf(composer).getNextStartedActivity();
            assertEquals(Intent.ACTION_PICK, picker.getAction());
            assertEquals(pickers[type - 1], picker.getDataString());
        }
        // Type 4 opens DocBrowserActivity instead of a gallery picker.
        page.getMediaFromGalery(4, "evidence");
        assertEquals(DocBrowserActivity.class.getName(), shadowOf(composer).getNextStartedActivity().getComponent().getClassName());
    }
}
