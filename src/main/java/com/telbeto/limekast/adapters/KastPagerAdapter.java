/*
 * Builds the pages of a swipeable kast pager, one fragment per item. The constructor chooses a
 * data source from the source string. Inbox, Bookmark, Unread, Chat and CABINET run a ConfigLoader
 * query into a cursor, which loadItems copies into items before it is closed; DIRECTORY and
 * CONTACT fill items from ChannelRegistry.channels with no cursor. selectedPosition ends at the
 * index of the item matching selectedid, or stays 0 when none matches. getItem turns an item into
 * a fragment whose arguments carry its kast id and channel name, and getCount is the size of
 * items.
 */
package com.telbeto.limekast.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.telbeto.limekast.activities.CabinetListActivity;
import com.telbeto.limekast.core.ConfigLoader;
import com.telbeto.limekast.fragments.ColoredKastFragment;
import com.telbeto.limekast.fragments.DirectoryFragment;
import com.telbeto.limekast.fragments.ImageKastFragment;
import com.telbeto.limekast.fragments.TextKastFragment;
import com.telbeto.limekast.fragments.VideoKastFragment;
import com.telbeto.limekast.data.ChannelRegistry;
import com.telbeto.limekast.models.ChannelInfo;
import com.telbeto.limekast.models.KastItem;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class KastPagerAdapter extends FragmentStatePagerAdapter
{
    public ArrayList<KastItem> items = new ArrayList<KastItem>();
    public ConfigLoader db;
    /**
     * Used only during construction: it is closed right after loadItems and stays null for
     * DIRECTORY, CONTACT and unknown sources.
     */
    public Cursor cursor;
    /**
     * Stays 0 when no item matches the selected id, so 0 is reported when nothing matches.
     */
    public int selectedPosition;


    public KastPagerAdapter(FragmentManager fm, Context context, long uniquevalue, long selectedid, String source, String args)
    {
        super(fm);
        db = new ConfigLoader(context);
        // source must not be null, since a switch on a null String throws NullPointerException;
        // the labels are case-sensitive, so "inbox" falls to default.
        switch (source)
        {
            case "Inbox":
                // Null or empty args means the unfiltered inbox for uniquevalue.
                if (args != null && !args.isEmpty())
                    cursor = db.getFilteredInboxKasts(uniquevalue, args);
                else
                    cursor = db.getInboxKasts(uniquevalue);
                break;
            case "Bookmark":
                cursor = db.getBookmarkedKasts();
                break;
            case "Unread":
                cursor = db.getUnreadKasts(args);
                break;
            case "Chat":
                cursor = db.getChatKasts(selectedid);
                break;
            case "CABINET":
                String searchpattern = "";
                // Null or malformed args JSON (the latter is logged) leaves the cabinet query
                // running with an empty search pattern.
                try {
                    searchpattern = new JSONObject(args != null ? args : "{}").optString(CabinetListActivity.SEARCH_PATTERN_KEY);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                cursor = db.getCabinetKasts(uniquevalue, searchpattern);
                break;
            // Every registry channel becomes a page, and selectedPosition is the index of the
            // first channel whose kastId equals selectedid; if the third channel matches, it is 2.
            case "DIRECTORY":
                items.addAll(ChannelRegistry.channels);
                int count = 0;
                for (ChannelInfo item : ChannelRegistry.channels) {
                    if(item.kastId==selectedid) {
                        selectedPosition = count;
                        break;
                    }
                    count++;
                }
                // Returning here skips loadItems and cursor.close(), since no cursor was set for
                // this source.
                return;
            case "CONTACT":
                // At most one page, holding only the matching channel, so selectedPosition stays
                // 0; no match leaves items empty.
                for (ChannelInfo item : ChannelRegistry.channels) {
                    if(item.kastId==selectedid) {
                        items.add(item);
                        return;
                    }
                }
                return;
            default:
                // An unknown source gives no pages.
                return;
        }

        // Only cursor-backed sources reach this point, and loadItems must read the cursor before
        // it is closed.
        loadItems(selectedid);
        cursor.close();
    }

    // -2 is POSITION_NONE, so pages are always recreated
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Fragment choice: a survey kast is a DirectoryFragment; else by category: 1 is text, or colored
     * when displayFlag is 1, displayType is 7 and displayMode is 0 or 1; 2 is image; 3 is video; any
     * other category is shown as text.
     */
    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        int kcat = items.get(position).kastCategory;
        long kid = items.get(position).kastId;
        String cname = items.get(position).channelName;
        // Every fragment type, survey kasts included, receives the keys kastID and channelName.
        Bundle args = new Bundle();
        args.putLong("kastID", kid);
        args.putString("channelName", cname);

        // The survey check comes before the category switch, so a survey kast of any category gets
        // a DirectoryFragment and never icnColor.
        if (items.get(position).surveyId != 0) {
            fragment = new DirectoryFragment();
            fragment.setArguments(args);
            return fragment;
        }
        switch(kcat)
        {
            case 1:
                if(items.get(position).displayFlag == 1 && items.get(position).displayType == 7 && (items.get(position).displayMode == 1 || items.get(position).displayMode == 0)) {
                    fragment = new ColoredKastFragment();
                    // The colour is the item's own; only registry entries (ChannelInfo) carry one.
                    if (items.get(position) instanceof ChannelInfo) {
                        args.putInt("icnColor", ((ChannelInfo) items.get(position)).iconColor);
                    }
                }
                else
                    fragment = new TextKastFragment();
                break;
            case 2:
                fragment = new ImageKastFragment();
                break;
            case 3:
                fragment = new VideoKastFragment();
                break;
            default:
                fragment = new TextKastFragment();
                break;
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Appends one KastItem per cursor row, in cursor order, without clearing items first, so a
     * second call would add the rows again. selectedPosition becomes the index of the row whose
     * kastId equals selected; with no break, the last match wins, and with no match it keeps its
     * earlier value.
     */
    public void loadItems(long selected)
    {
        // The guard matters because the do-while reads the current row before testing isAfterLast;
        // an empty cursor adds nothing.
        if (cursor.getCount() >= 1) {
            cursor.moveToFirst();
            int count = 0;
            do {
                // Each column index is looked up by name on every row, so the query behind every
                // source must return all these columns, SurveyID included.
                KastItem item = new KastItem(cursor.getLong(cursor.getColumnIndex("_id")),
                        cursor.getString(cursor.getColumnIndex("ReceivedOn")),
                        cursor.getInt(cursor.getColumnIndex("IsRead")),
                        cursor.getInt(cursor.getColumnIndex("IsMarkedRead")),
                        cursor.getInt(cursor.getColumnIndex("IsBookMarked")),
                        cursor.getInt(cursor.getColumnIndex("HasNewUpdate")),
                        cursor.getLong(cursor.getColumnIndex("ChannelID")),
                        cursor.getLong(cursor.getColumnIndex("KastServerID")),
                        cursor.getString(cursor.getColumnIndex("ChannelName")),
                        cursor.getInt(cursor.getColumnIndex("KastCategeory")),
                        cursor.getInt(cursor.getColumnIndex("IsDeleted")),
                        cursor.getString(cursor.getColumnIndex("ChannelHandle")),
                        cursor.getInt(cursor.getColumnIndex("IsKastShareable")),
                        cursor.getLong(cursor.getColumnIndex("KastsChannelServerID")),
                        cursor.getInt(cursor.getColumnIndex("KastChatType")),
                        cursor.getInt(cursor.getColumnIndex("KastChatStatus")),
                        cursor.getInt(cursor.getColumnIndex("KastChatUserStatus")),
                        cursor.getInt(cursor.getColumnIndex("ChatUnreadCount")),
                        cursor.getString(cursor.getColumnIndex("Title")),
                        cursor.getLong(cursor.getColumnIndex("LastChatThreadID")),
                        cursor.getString(cursor.getColumnIndex("chatmobilenumber")),
                        cursor.getInt(cursor.getColumnIndex("ChannelType")),
                        cursor.getInt(cursor.getColumnIndex("ChannelDirectoryType")),
                        cursor.getInt(cursor.getColumnIndex("URLPath")),
                        cursor.getInt(cursor.getColumnIndex("AuthorType")));
                // surveyId is set apart from the constructor call; a nonzero value sends getItem
                // to DirectoryFragment.
                item.surveyId = cursor.getLong(cursor.getColumnIndex("SurveyID"));
                items.add(item);
                if(item.kastId == selected)
                    selectedPosition = count;
                count++;
                cursor.moveToNext();
            } while (!cursor.isAfterLast());
        }
    }

    @Override
    public int getCount()
    {
        // Zero for an unknown source, a CONTACT id with no match, or an empty query result.
        return items.size();
    }
}
