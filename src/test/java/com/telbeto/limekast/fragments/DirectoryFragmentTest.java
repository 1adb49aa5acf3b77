/*
 * Walks a survey kast from delivery to submission. The form master arrives by push with its pages
 * given as a served URL. The survey kast then opens in the pager as a DirectoryFragment. Once the
 * fetched HTML is stored and the save button shows, the test calls JsBridge in the order the page
 * script would: load finished, validation result, then form data. Finally it reads the answer and
 * FormStatus from the Kasts row, and checks that the save button hides and the pager's edit button
 * brings it back.
 */
package com.telbeto.limekast.fragments;

import static com.telbeto.limekast.AppHost.BACKEND;
import static com.telbeto.limekast.ReadingHost.localKast;
import static com.telbeto.limekast.ReadingHost.newId;
import static com.telbeto.limekast.ReadingHost.open;
import static com.telbeto.limekast.ReadingHost.page;
import static com.telbeto.limekast.ReadingHost.push;
import static com.telbeto.limekast.ReadingHost.subscribe;
import static com.telbeto.limekast.ReadingHost.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.telbeto.limekast.AppHost;
import com.telbeto.limekast.R;
import com.telbeto.limekast.ReadingHost;
import com.telbeto.limekast.media.JsBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A survey kast answered on its page (job 50). Robolectric runs no JavaScript: the test plays the form
 * page, calling JsBridge as the page's script does. Needs the stand-ins (stubs/run).
 */
@RunWith(RobolectricTestRunner.class)
public class DirectoryFragmentTest {

    @Test
    public void aSurveyIsAnsweredThenOfferedForEditing() throws Exception {
        ReadingHost.start();
        long channelId = subscribe(107, "Incident Reports", 3);
        // the operator sends the form with its pages as links to served files
        String pages = BACKEND + "/files/form601.html";
        push("FORM_MASTER", "formid", 601, "formname", "Incident report", "formhtml", pages, "viewhtml", pages, "formfieldsxml", "");
        // HtmlDataBody first holds the URL itself. The later check that it contains the form name
        // shows the fetched page replaced it.
        assertTrue(AppHost.waitFor(() -> value("SELECT HtmlDataBody FROM Forms WHERE ServerFormID = 601").equals(pages), 10000));
        long serverId = newId();
        push("SURVEY", "kastid", serverId, "channelid", 107, "title", "Incident survey", "formid", 601, "surveyid", newId());
        Activity pager = open(channelId, 107, localKast(serverId));
        View page = page(pager).getView();
        // A survey kast must get a DirectoryFragment page.
        assertEquals(DirectoryFragment.class, page(pager).getClass());
        // the pages are fetched, then the form shows
        assertTrue(AppHost.waitFor(() -> page.findViewById(R.id.saveForm).isShown(), 10000));
        // By now the stored body is the fetched HTML, not the link.
        assertTrue(value("SELECT HtmlDataBody FROM Forms WHERE ServerFormID = 601").contains("Incident report"));

        WebView form = (WebView) page.findViewById(R.id.formPlayer);
        JsBridge bridge = (JsBridge) shadowOf(form).getJavascriptInterface("JsBridge");
        bridge.onPageLoadFinish();
        // The bridge posts its work to the main thread; the 100 ms pause lets it run before the
        // script is read.
        AppHost.waitFor(() -> false, 100);
        // An empty first argument means no earlier answer; false leaves the form open for input.
        assertTrue(shadowOf(form).getLastEvaluatedJavascript().startsWith("setFormData(\"\",false)"));
        page.findViewById(R.id.saveForm).performClick();
        // Save asks the page to validate; answering true makes the app request the data, which
        // getData then supplies.
        bridge.getDataValidation(true);
        AppHost.waitFor(() -> false, 100);
        String answer = "<data><place>Dock</place><what>Leak</what><photo></photo></data>";
        bridge.getData(answer);
        AppHost.waitFor(() -> false, 100);

        // The raw XML answer is stored as the kast's Description.
        assertEquals(answer, value("SELECT Description FROM Kasts WHERE KastServerID = " + serverId));
        assertEquals("1", value("SELECT FormStatus FROM Kasts WHERE KastServerID = " + serverId));
        assertEquals(View.GONE, page.findViewById(R.id.saveForm).getVisibility());
        View edit = pager.findViewById(R.id.a_kast_edit_button);
        // After submission the pager's edit button replaces the hidden save button, and clicking
        // it swaps them back.
        assertEquals(View.VISIBLE, edit.getVisibility());
        edit.performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.saveForm).getVisibility());
        assertEquals(View.GONE, edit.getVisibility());
    }
}
