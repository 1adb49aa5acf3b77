/*
 * Covers two kast-page behaviours: a form kast edited in place through the form player, and audio
 * playback state surviving an activity recreate. The first test drives JsBridge by hand. It then
 * checks the stored Description and the HasNewUpdate flag set when the server echoes the update.
 * It also checks that the bottom action opens NewKastContentActivity and that a kast whose form id
 * has no stored form falls back to text. The second test downloads an mp3 and registers media info
 * with ShadowMediaPlayer so playback can start. It then recreates the activity and reads the saved
 * player bundle.
 */
package com.telbeto.limekast.fragments;

import static com.telbeto.limekast.AppHost.BACKEND;
import static com.telbeto.limekast.ReadingHost.kast;
import static com.telbeto.limekast.ReadingHost.newId;
import static com.telbeto.limekast.ReadingHost.open;
import static com.telbeto.limekast.ReadingHost.page;
import static com.telbeto.limekast.ReadingHost.subscribe;
import static com.telbeto.limekast.ReadingHost.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.telbeto.limekast.AppHost;
import com.telbeto.limekast.R;
import com.telbeto.limekast.ReadingHost;
import com.telbeto.limekast.activities.NewKastActivity;
import com.telbeto.limekast.activities.NewKastContentActivity;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.media.JsBridge;
import com.telbeto.limekast.views.AudioPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * A form kast edited by its editor (jobs 50, 51) and a kast's audio across a rotation (job 52). The test
 * plays the form page through JsBridge (Robolectric runs no JavaScript). Needs the stand-ins (stubs/run).
 */
@RunWith(RobolectricTestRunner.class)
public class KastFragmentTest {

    @Test
    public void anEditorUpdatesTheFormInPlaceOrOpensTheEditor() throws Exception {
        ReadingHost.start();
        long channelId = subscribe(111, "Resource Directory", 7);
        long serverId = newId();
        long kastId = kast(111, serverId, "title", "Library", "formid", 603, "formmode", 1,
                "description", "<data><title>Library</title></data>");
        Activity pager = open(channelId, 111, kastId);
        View page = page(pager).getView();
        // The controls show only once the form page is ready to drive.
        assertTrue(AppHost.waitFor(() -> page.findViewById(R.id.formControls).isShown(), 10000));

        WebView form = (WebView) page.findViewById(R.id.formPlayer);
        JsBridge bridge = (JsBridge) shadowOf(form).getJavascriptInterface("JsBridge");
        bridge.onPageLoadFinish();
        AppHost.waitFor(() -> false, 100);
        assertTrue(shadowOf(form).getLastEvaluatedJavascript().endsWith(",false)"));   // editable
        page.findViewById(R.id.saveForm).performClick();
        bridge.getDataValidation(true);
        AppHost.waitFor(() -> false, 100);
        bridge.getData("<data><title>City Library</title></data>");
        AppHost.waitFor(() -> false, 100);
        // Saving hides the controls at once, before the server answers.
        assertEquals(View.GONE, page.findViewById(R.id.formControls).getVisibility());
        // the server sends the new content to the kast's readers
        assertTrue(AppHost.waitFor(() -> value("SELECT HasNewUpdate FROM Kasts WHERE _id = " + kastId).equals("1"), 10000));
        // Description holds the new answer by the time HasNewUpdate reads 1.
        assertEquals("<data><title>City Library</title></data>", value("SELECT Description FROM Kasts WHERE _id = " + kastId));

        page.findViewById(R.id.fki_bottomactionbtn).performClick();
        Intent editor = shadowOf(LKApp.instance).getNextStartedActivity();
        assertEquals(NewKastContentActivity.class.getName(), editor.getComponent().getClassName());
        // The editor gets the local kast id, not the server id, under localkastId.
        assertEquals(kastId, editor.getLongExtra("localkastId", 0));

        // a kast whose form is not stored shows its text
        long orphan = kast(111, newId(), "title", "Orphan", "formid", 999, "description", "Plain text");
        View orphanPage = page(open(channelId, 111, orphan)).getView();
        // Form 999 is absent from Forms, so the text view shows and the player stays hidden.
        assertEquals(View.VISIBLE, orphanPage.findViewById(R.id.f_mk_Msgtext).getVisibility());
        assertEquals(View.GONE, orphanPage.findViewById(R.id.formPlayer).getVisibility());
    }

    @Test
    public void playingAudioIsKeptAcrossARotation() throws Exception {
        ReadingHost.start();
        long channelId = subscribe(101, "LimeKast News", 1);
        long kastId = kast(101, newId(), "title", "Talk", "urlcontent", 3, "urltype", 2, "url", BACKEND + "/files/kast-talk.mp3");
        // The extras mirror how the inbox opens a kast: the channel's local id as uniqueValue and
        // the kast's local id as kastID.
        Intent intent = new Intent(LKApp.instance, NewKastActivity.class).putExtra("requestFrom", "Inbox")
                .putExtra("uniqueValue", channelId).putExtra("kastID", kastId);
        ActivityController<NewKastActivity> pager = Robolectric.buildActivity(NewKastActivity.class, intent).setup();
        page(pager.get()).getView().findViewById(R.id.tmp_download).performClick();
        // The play button appears only after the download completes.
        assertTrue(AppHost.waitFor(() -> page(pager.get()).getView().findViewById(R.id.tmp_play).isShown(), 10000));
        String file = LKApp.instance.getFilesDir() + "/LK/" + channelId + "/" + kastId + ".mp3";
        // Robolectric's player knows a path only once it is registered; 30000 ms of duration and
        // no preparation delay let prepare and start succeed.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(30000, 0));
        page(pager.get()).getView().findViewById(R.id.tmp_play).performClick();
        assertTrue(AudioPlayer.mediaPlayer.isPlaying());

        // Destroys and rebuilds the activity with saved state, as a rotation does.
        pager.recreate();
        // The rebuilt fragment exposes the restored bundle, whose player state sits under
        // mpBundle.
        Bundle playing = ((KastFragment) page(pager.get())).savedState.getBundle("mpBundle");
        assertEquals(file, playing.getString("filepathname"));
        // The playing state is stored as an int, 1 for playing.
        assertEquals(1, playing.getInt("isplaying"));
        // The player is static and outlives the activity, so it is stopped here to keep it from
        // reaching other tests.
        AudioPlayer.stop();
    }
}
