/*
 * Checks background downloads of kast media, video stills and channel icons, and downloads resumed
 * after a restart. Kasts are created through ReadingHost, and downloads start from the kast page's
 * buttons or from a DownloadItem queued directly. Results are read from the Kasts and Downloads
 * tables and from files under LK/<channel>/ in the app's files directory. The tests expect
 * IsMediaDownloading to be 1 while a download runs, 2 once it finishes and 3 after a cancel or
 * failure. Each DownloadItem here gets resolvePath only after its url and ids are set, and before
 * it is queued or saved.
 */
package com.telbeto.limekast.download;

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
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.telbeto.limekast.AppHost;
import com.telbeto.limekast.R;
import com.telbeto.limekast.ReadingHost;
import com.telbeto.limekast.core.ConfigLoader;
import com.telbeto.limekast.core.LKApp;

import java.io.File;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Kast media, previews and icons downloaded in the background (jobs 85-87). Needs the stand-ins (stubs/run). */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    static String state(long kastId) {
        return value("SELECT IsMediaDownloading FROM Kasts WHERE _id = " + kastId);
    }

    static File file(long channelId, String name) {
        // Matches the layout the downloads are checked in: channel 5 and name "12.png" give
        // <filesDir>/LK/5/12.png.
        return new File(LKApp.instance.getFilesDir(), "LK/" + channelId + "/" + name);
    }

    /** Queues the channel's icon as the subscribe page queues it. */
    static void queueIcon(long channelId) {
        DownloadItem icon = new DownloadItem();
        icon.type = 1;
        icon.url = BACKEND + "/files/ch101.png";
        icon.channelId = channelId;
        // itemId is the channel id itself; the icon assertions then wait for icon<channelId>.png.
        icon.itemId = channelId;
        // Called last, once url and ids are in place, and before the item is queued.
        icon.resolvePath();
        DownloadManager.enqueueItem(icon, false);
    }

    @Test
    public void mediaPreviewAndIconAreDownloaded() throws Exception {
        ReadingHost.start();
        long channelId = subscribe(101, "LimeKast News", 1);
        String url = BACKEND + "/files/kast-photo.png";
        long kastId = kast(101, newId(), "title", "Photo", "urlcontent", 1, "urltype", 2, "url", url, "isshareable", 1);
        // the still comes with the kast
        assertTrue(AppHost.waitFor(() -> value("SELECT IsPreviewMedia FROM Kasts WHERE _id = " + kastId).equals("1"), 10000));
        // Preview names are the kast id, "pv" and the link's extension; for example, kast 42 gives
        // 42pv.png.
        assertTrue(file(channelId, kastId + "pv.png").isFile());

        Activity pager = open(channelId, 101, kastId);
        page(pager).getView().findViewById(R.id.tmp_download).performClick();
        assertTrue(AppHost.waitFor(() -> state(kastId).equals("2"), 10000));
        AppHost.waitFor(() -> false, 500);   // the end is told
        // Compares the file with the Content-Length the backend reports, so a truncated write
        // fails.
        assertEquals(new URL(url).openConnection().getContentLength(), file(channelId, kastId + ".png").length());
        pager.findViewById(R.id.a_kast_share_button).performClick();
        // The share button starts a chooser; the real share intent travels as its EXTRA_INTENT.
        Intent share = shadowOf(LKApp.instance).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The stream is a FileProvider content URI under datadir, not a file path, so the
        // receiving app can open it.
        assertEquals("content://com.telbeto.limekast.fileprovider/datadir/" + channelId + "/" + kastId + ".png",
                String.valueOf(share.getParcelableExtra(Intent.EXTRA_STREAM)));
        // a link with a query keeps its file's extension
        long guide = kast(101, newId(), "title", "Guide", "urlcontent", 4, "urltype", 2, "url", BACKEND + "/files/kast-guide.pdf?v=2");
        page(open(channelId, 101, guide)).getView().findViewById(R.id.tmp_download).performClick();
        assertTrue(AppHost.waitFor(() -> state(guide).equals("2"), 10000));
        assertTrue(file(channelId, guide + ".pdf").isFile());

        queueIcon(channelId);
        // ChannelLogo stores only the file name, not its directory.
        assertTrue(AppHost.waitFor(() -> value("SELECT ChannelLogo FROM Channels WHERE _id = " + channelId)
                .equals("icon" + channelId + ".png"), 10000));
        assertTrue(file(channelId, "icon" + channelId + ".png").isFile());
    }

    @Test
    public void cancelledDownloadsFreeTheirSlotAndFailuresAreTold() throws Exception {
        ReadingHost.start();
        long channelId = subscribe(101, "LimeKast News", 1);
        long clip = kast(101, newId(), "title", "Clip", "urlcontent", 2, "urltype", 2, "url", BACKEND + "/files/kast-clip.mp4");
        // A one-element array so the anonymous receiver can count into it.
        int[] failed = new int[1];
        LocalBroadcastManager.getInstance(LKApp.instance).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                failed[0]++;
            }
        }, new IntentFilter("DownloadManager.Action.Failed"));
        View page = page(open(channelId, 101, clip)).getView();
        // more cancels than downloads may run at once
        for (int cancel = 0; cancel < 3; cancel++) {
            // The first round starts with download; after a cancel the page offers retry, so later
            // rounds use it.
            page.findViewById(cancel == 0 ? R.id.tmp_download : R.id.tmp_retry).performClick();
            // Ends once the row shows 1 or after 10 s. A timeout is not asserted, so the cancel
            // may also reach a download that has not started.
            for (long until = System.currentTimeMillis() + 10000; !state(clip).equals("1") && System.currentTimeMillis() < until; ) {
                Thread.sleep(2);   // the download runs: the looper is left for the cancel
            }
            page.findViewById(R.id.tmp_cancel).performClick();
            // The state is already 3 when the click returns, without waiting for the worker.
            assertEquals("3", state(clip));
        }
        AppHost.waitFor(() -> false, 3000);
        assertEquals(3, failed[0]);   // once each
        // No media rows remain in Downloads after the cancels.
        assertEquals("0", value("SELECT COUNT(*) FROM Downloads WHERE ItemType = 2"));
        assertEquals("3", state(clip));
        assertEquals(View.VISIBLE, page.findViewById(R.id.tmp_retry).getVisibility());

        // a queued download still starts
        queueIcon(channelId);
        // The icon can only finish if the three cancels released their slots.
        assertTrue(AppHost.waitFor(() -> file(channelId, "icon" + channelId + ".png").isFile(), 10000));

        long missing = kast(101, newId(), "title", "Gone", "urlcontent", 4, "urltype", 2, "url", BACKEND + "/files/missing.pdf");
        View missingPage = page(open(channelId, 101, missing)).getView();
        missingPage.findViewById(R.id.tmp_download).performClick();
        // A missing file ends in state 3, as a cancel does, and sends the fourth failure
        // broadcast.
        assertTrue(AppHost.waitFor(() -> state(missing).equals("3"), 10000));
        assertTrue(AppHost.waitFor(() -> missingPage.findViewById(R.id.tmp_retry).isShown(), 5000));
        assertEquals(4, failed[0]);
    }

    @Test
    public void downloadsLeftRunningResumeAfterARestart() throws Exception {
        ReadingHost.start();
        long channelId = subscribe(101, "LimeKast News", 1);
        long kastId = kast(101, newId(), "title", "Guide", "urlcontent", 4, "urltype", 2, "url", BACKEND + "/files/kast-guide.pdf");
        DownloadItem item = new DownloadItem();
        item.type = 2;
        item.url = BACKEND + "/files/kast-guide.pdf";
        item.itemId = kastId;
        item.folder = String.valueOf(channelId);
        item.resolvePath();
        item.status = 3;   // running when the app stopped
        // Writes the Downloads row directly, as the app would have left it.
        new ConfigLoader(LKApp.instance).saveDownload(item);

        // Reloads saved downloads as a fresh start would; the stored item must be finished.
        ReadingHost.restartDownloads();
        assertTrue(AppHost.waitFor(() -> state(kastId).equals("2"), 10000));
        assertTrue(file(channelId, kastId + ".pdf").isFile());
    }
}
