/*
 * Drives the PDF picker twice from the kast composer. On the first visit the test leaves with
 * Back, which must answer result code 26. On the second it picks the first listed file, which must
 * answer RESULT_OK. Each answer is handed back to the composer through Composer.answer. Only after
 * both rounds does the test check that the composer holds the PDF and shows its player.
 */
package com.telbeto.limekast.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.telbeto.limekast.AppHost;
import com.telbeto.limekast.R;
import com.telbeto.limekast.ReadingHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/** Picking a PDF for a kast, from the app's start through the stand-ins (stubs/run). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocBrowserActivityTest {

    @Test
    public void pickedPdfIsAttachedAndBackAnswers26() throws Exception {
        // External storage must read as mounted before the file is written there and before the
        // browser lists it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File pdf = new File(Environment.getExternalStorageDirectory(), "Documents/minutes.pdf");
        // mkdirs creates the Documents folder under the storage root, which Files.write alone
        // would not do.
        pdf.getParentFile().mkdirs();
        // A minimal one-page PDF, so the listed file has PDF content to open.
        Files.write(pdf.toPath(), ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
                + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 612 792]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n").getBytes());
        HomeActivity home = Composer.startVerified("5550167");
        // Composer.compose below looks the channel up by the name given here.
        ReadingHost.subscribe(102, "City Council", 2);
        NewKastContentActivity composer = Composer.compose(home, "City Council");

        for (int pick = 0; pick < 2; pick++) {
            Composer.click(composer, R.id.newk_showpdfbtn);
            Activity browser = AppHost.nextScreen(5000);
            ListView files = browser.findViewById(R.id.a_file_list);
            // The file list may fill after the screen appears, so this waits up to 10 seconds for
            // at least one row; the tap on row 0 then has a target.
            AppHost.waitFor(() -> files.getAdapter() != null && files.getAdapter().getCount() > 0, 10000);
            if (pick == 0) {
                // Back must finish the browser with code 26, and that answer is passed to the
                // composer like any other; the second round still has to work after it.
                browser.onBackPressed();
                assertEquals(26, shadowOf(browser).getResultCode());
            } else {
                Composer.tap(files, 0);
                assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
            }
            // The browser's recorded result code and intent are handed to the composer here, once
            // per round, the Back round included.
            Composer.answer(composer, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        }
        // Row 0 must have been minutes.pdf, since its path is what the composer kept.
        assertEquals(pdf.getPath(), composer.mediaPath);
        assertEquals(5, composer.mediaType);
        assertEquals(View.VISIBLE, composer.findViewById(R.id.pdf_player).getVisibility());
    }
}
