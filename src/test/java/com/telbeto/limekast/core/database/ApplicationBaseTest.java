/*
 * Robolectric tests of the application object's start-up, its Play services check and its tracking
 * of media transfers in progress. The class setup calls AppHost.settings() once, so each test
 * starts without backend overrides. Each test then boots the app through AppHost.startApp or
 * ReadingHost.start and works on LKApp's static state and its settings object directly. The
 * restart test depends on its order: store a pending form, clear privacyUrl, then run onCreate
 * again. That way a reloaded config or a re-sent form can only come from the second start.
 */
package com.telbeto.limekast.core.database;

import static com.telbeto.limekast.AppHost.BACKEND;
import static com.telbeto.limekast.ReadingHost.kast;
import static com.telbeto.limekast.ReadingHost.newId;
import static com.telbeto.limekast.ReadingHost.subscribe;
import static com.telbeto.limekast.ReadingHost.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.gms.common.GoogleApiAvailability;

import com.telbeto.limekast.AppHost;
import com.telbeto.limekast.ReadingHost;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.listeners.Cancelable;
import com.telbeto.limekast.media.ChatMediaManager;
import com.telbeto.limekast.models.ChannelEntry;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 1: the app's start, and the next start, which reloads the config and re-sends what waits;
 * job 83: the Play services check; job 88: the in-flight transfers the app tracks so that they can be
 * cancelled.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationBaseTest {

    @BeforeClass
    public static void openDeployment() throws Exception {
        // Called with no arguments, as other tests do in their finally blocks after passing
        // key-value overrides, so the backend settings start with none.
        AppHost.settings();
    }

    @Test
    public void startConnectsAndTheNextStartReloadsConfigAndResendsTheProfileForm() throws Exception {
        AppHost.startApp();
        // The second start has to follow a real login: waitForLogin must answer true and
        // connectionState must read 1 before the offline save is staged.
        assertTrue(AppHost.waitForLogin());
        assertEquals(1, LKApp.connectionState);

        // the user saved the profile form while offline; then the app process starts again
        LKApp.instance.settings.formSynced = false;
        LKApp.instance.settings.formId = 501;
        LKApp.instance.settings.formData = "<data><company>Analytical Engines</company></data>";
        // update() is what stores the three fields, so the second onCreate finds a form with id
        // 501 still marked unsynced.
        LKApp.instance.settings.update();
        // Clearing privacyUrl first means the equality below can pass only if the second onCreate
        // loaded the config again.
        AppConfig.privacyUrl = "";
        LKApp.instance.onCreate();

        assertEquals(AppHost.BACKEND + "/files/privacy.html", AppConfig.privacyUrl);
        // Polls up to 10000 ms; the flag turns true only once the re-send has gone through.
        assertTrue(AppHost.waitFor(() -> LKApp.instance.settings.formSynced, 10000));
        // The pattern's group captures what the backend logged as form 501's body for this user,
        // so the company saved offline must appear in it.
        assertTrue(AppHost.fromBackendLog("profile form 501 of " + LKApp.instance.settings.xmppUser + ": (.*)").contains("Analytical Engines"));
    }

    /** Google Play services are not rebuilt: under Robolectric they are missing. */
    @Test
    public void playServicesCheckAnswersFalseAndShowsItsErrorWhenAsked() throws Exception {
        Activity screen = AppHost.startApp();
        // A condition that never holds makes waitFor a plain 200 ms pause, letting work posted at
        // start run before the toasts are counted.
        AppHost.waitFor(() -> false, 200);
        int toasts = ShadowToast.shownToastCount();

        assertFalse(LKApp.instance.isPlayServicesAvailable(screen));
        AppHost.waitFor(() -> false, 200);
        // isPlayServicesAvailable only answers: the toast count must be unchanged after it.
        assertEquals(toasts, ShadowToast.shownToastCount());
        // With true as its second argument, checkPlayServices answers false and also shows the
        // error.
        assertFalse(LKApp.instance.checkPlayServices(screen, true));
        AppHost.waitFor(() -> false, 200);
        GoogleApiAvailability services = GoogleApiAvailability.getInstance();
        // The toast must carry the library's own error string for the status code that
        // isGooglePlayServicesAvailable gives on this screen.
        assertEquals(services.getErrorString(services.isGooglePlayServicesAvailable(screen)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTransferIsTrackedUntilItEndsOrIsCancelled() throws Exception {
        ReadingHost.start();
        long channelId = subscribe(101, "LimeKast News", 1);
        long clip = kast(101, newId(), "title", "Clip", "urlcontent", 3, "url", BACKEND + "/files/kast-clip.mp4");
        long talk = kast(101, newId(), "title", "Talk", "urlcontent", 3, "url", BACKEND + "/files/kast-talk.mp3");
        // A kast's id as a string is the key under which LKApp tracks that kast's transfer.
        String key = String.valueOf(clip);

        // as a kast's audio player in a chat starts its download
        ChatMediaManager.FileDownloadTask download = new ChatMediaManager(LKApp.instance).startFileDownload(
                BACKEND + "/files/kast-clip.mp4", channelId, clip, false, null, null, null, null, null, null);
        // startFileDownload registers the task under the kast's key as soon as it starts, before
        // any byte arrives.
        assertTrue(LKApp.hasChannel(key));
        LKApp.addChannel(new ChannelEntry(key, 3, "another"));
        // Adding another entry under a key already in use does not replace it: the same download
        // task is still returned.
        assertSame(download, LKApp.getChannelContent(key));
        ((Cancelable) LKApp.getChannelContent(key)).cancelTransfer();
        // A cancel removes the entry and leaves IsMediaDownloading at 3, while the download left
        // to finish below leaves 2.
        assertFalse(LKApp.hasChannel(key));
        assertEquals("3", value("SELECT IsMediaDownloading FROM Kasts WHERE _id = " + clip));

        new ChatMediaManager(LKApp.instance).startFileDownload(BACKEND + "/files/kast-talk.mp3", channelId, talk, false,
                null, null, null, null, null, null);
        assertTrue(LKApp.hasChannel(String.valueOf(talk)));
        // No cancel here: the entry disappears by itself once the download ends, within 10000 ms.
        assertTrue(AppHost.waitFor(() -> !LKApp.hasChannel(String.valueOf(talk)), 10000));
        assertEquals("2", value("SELECT IsMediaDownloading FROM Kasts WHERE _id = " + talk));
    }
}
