package com.telbeto.limekast.activities;

import static com.telbeto.limekast.ReadingHost.kast;
import static com.telbeto.limekast.ReadingHost.newId;
import static com.telbeto.limekast.ReadingHost.page;
import static com.telbeto.limekast.ReadingHost.subscribe;
import static com.telbeto.limekast.ReadingHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.telbeto.limekast.AppHost;
import com.telbeto.limekast.R;
import com.telbeto.limekast.ReadingHost;
import com.telbeto.limekast.fragments.ColoredKastFragment;
import com.telbeto.limekast.models.ChannelInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The directory entries as an A-Z list (job 53). Needs the stand-ins (stubs/run). */
@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest {

    /**
     * Appends each row's ChannelInfo title with a trailing ';', so rows Archive and Clinic give
     * "Archive;Clinic;" and an empty list gives "".
     */
    static String titles(ListView list) {
        StringBuilder titles = new StringBuilder();
        for (int position = 0; position < list.getCount(); position++) {
            titles.append(((ChannelInfo) list.getItemAtPosition(position)).title).append(';');
        }
        return titles.toString();
    }

    @Test
    public void entriesAreSearchedSortedAndJumpedTo() throws Exception {
        ReadingHost.start();
        subscribe(111, "Resource Directory", 7);
        // Each pair is a title and its address, pushed in this unsorted order so the expected
        // order below comes from the screen's sorting.
        String[][] entries = {{"Library", "1 Großstadt"}, {"Clinic", "9 Elm St"}, {"Archive", "5 Oak St"}};
        for (String[] entry : entries) {
            kast(111, newId(), "title", entry[0], "formid", 603,
                    "description", "<data><title>" + entry[0] + "</title><address>" + entry[1] + "</address></data>");
        }
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.home_contacts);
        Activity contacts = AppHost.nextScreen(5000);
        ListView list = (ListView) contacts.findViewById(R.id.contentList);
        // with the seed's record and the subscription notice
        assertTrue(AppHost.waitFor(() -> list.getCount() == 5, 5000));

        Spinner sortBy = (Spinner) contacts.findViewById(R.id.sort_by);
        assertEquals("Title", sortBy.getSelectedItem());   // the forms' default
        // The three pushed titles sort A-Z, followed by the seed record's title and then the
        // subscription notice's.
        assertEquals("Archive;Clinic;Library;Town library;Resource Directory;", titles(list));
        sortBy.setSelection(1);
        // The condition never holds, so this only waits 200 ms for the spinner's selection to
        // re-sort the list.
        AppHost.waitFor(() -> false, 200);
        assertEquals("Address", sortBy.getSelectedItem());
        // Address order follows the leading house numbers: "1 Großstadt" first, then "5 Oak St"
        // and "9 Elm St".
        assertEquals("Library;Town library;Archive;Clinic;Resource Directory;", titles(list));

        sortBy.setSelection(0);
        AppHost.waitFor(() -> false, 200);
        View letters = contacts.findViewById(R.id.side_selector);
        // The strip is split into 27 equal bands, and this aims at the centre of band 3, which the
        // test takes as C. On a 540-pixel strip that is 3.5 * 540 / 27 = 70.
        float letterC = (3 + 0.5f) * letters.getHeight() / 27;
        letters.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, letterC, 0));
        AppHost.waitFor(() -> false, 200);
        // In title order Clinic is at position 1, the first title under C.
        assertEquals(1, list.getSelectedItemPosition());   // the first entry under C

        EditText search = (EditText) contacts.findViewById(R.id.search_txt);
        // "elm" is lowercase, yet it matches Clinic's address "9 Elm St", so only that row
        // remains.
        search.setText("elm");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("Clinic;", titles(list));
        Activity pager = tap(list, list.getItemIdAtPosition(0));
        // The pager holds just the tapped kast, and its intent marks the contacts screen as the
        // caller.
        assertEquals("CONTACT", pager.getIntent().getStringExtra("requestFrom"));
        assertEquals(1, ((ViewPager) pager.findViewById(R.id.a_kast_pager)).getAdapter().getCount());
        assertEquals(ColoredKastFragment.class, page(pager).getClass());
        assertEquals("Clinic", ((TextView) page(pager).getView().findViewById(R.id.f_mk_MsgTitle)).getText().toString());

        // a match after an ß, whose capital is two letters: the row shows its address
        search.setText("stadt");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("1 Großstadt", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.summaryTxt1)).getText().toString());

        // the search cleared and submitted again: the whole list is back
        search.setText("");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // An empty search brings back all five rows, the seed and notice rows included.
        assertEquals(5, list.getCount());
    }

    @Test
    public void aRowRecycledForAnotherImageDropsTheLightenedLook() throws Exception {
        ReadingHost.start();
        subscribe(111, "Resource Directory", 7);
        kast(111, newId(), "title", "Aster", "urlcontent", 1, "urltype", 1, "formid", 603,
                "description", "<data><title>Aster</title></data>");   // its cached icon, lightened
        kast(111, newId(), "title", "Birch", "urlcontent", 1, "urltype", 2, "formid", 603,
                "description", "<data><title>Birch</title></data>");   // its image from the server
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.home_contacts);
        ListView list = (ListView) AppHost.nextScreen(5000).findViewById(R.id.contentList);
        assertTrue(AppHost.waitFor(() -> titles(list).startsWith("Aster;Birch;"), 5000));

        // Passing row 0's view as the convertView makes the adapter reuse Aster's row, with its
        // lightened cached icon, for Birch's server image. The reused icon must then carry no
        // colour filter.
        View row = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
        assertNull(((ImageView) row.findViewById(R.id.img_icn)).getColorFilter());
    }
}
