/*
 * Lists the locally stored channels and chat threads so the user can pick where content shared
 * into the app should go. It then opens the matching compose or chat screen and closes itself.
 * onCreate sets up the toolbar and list. loadChannels reads two ConfigLoader cursors into one
 * ChannelItem list and installs the click handler. readShareIntent keeps the incoming ACTION_SEND
 * intent in a static field. The click handler routes on each item's kind: Kast channels open
 * NewKastContentActivity, channel and kast chats look up their threads, and one-to-one chats open
 * their thread directly.
 */
package com.telbeto.limekast.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telbeto.limekast.R;
import com.telbeto.limekast.activities.base.BaseActivity;
import com.telbeto.limekast.adapters.ChannelListAdapter;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.core.ConfigLoader;
import com.telbeto.limekast.models.ChannelItem;

import java.util.ArrayList;

public class ShareActivity extends BaseActivity {
    private ListView listView;

    /**
     * Static, so any class can still read it after this activity finishes. readShareIntent clears
     * it on every create and sets it only for an ACTION_SEND intent that carries a MIME type.
     */
    public static Intent sharedIntent;

    private Toolbar toolbar;

    /**
     * Channel rows come first, then chat thread rows, each in cursor order. When the channel query
     * returns no rows, the thread query is never run and no adapter is set, so the list shows
     * nothing. The click listener is installed either way.
     */
    void loadChannels (){
        ConfigLoader connection = new ConfigLoader(LKApp.instance);
        Cursor result = connection.getChannels();
        if (result.moveToFirst()) {
            ArrayList<ChannelItem> items = null;

            do {
                ChannelItem item = new ChannelItem();
                item.serverChannelId = result.getLong(result.getColumnIndex("ChannelServerID"));
                item.channelId = result.getLong(result.getColumnIndex("_id"));
                item.title = result.getString(result.getColumnIndex("ChannelName"));
                item.handle = result.getString(result.getColumnIndex("ChannelHandle"));
                item.imageUrl = result.getString(result.getColumnIndex("ChannelLogo"));

                // ChannelType picks the kind. Types 1, 2, 3, 6 and 7 become Kast items with
                // category and author fields; types 4 and 5 become ChannelChat items. Both keep
                // channelType because the click handler maps it to kastType or threadtype.
                switch (result.getInt(result.getColumnIndex("ChannelType"))) {
                    case 1:
                    case 2:
                    case 3:
                    case 6:
                    case 7:
                        item.kind = ChannelItem.Kind.Kast;
                        item.category = result.getString(result.getColumnIndex("ChannelCategory"));
                        item.authorType = result.getInt(result.getColumnIndex("AuthorType"));
                        item.subscriberAuthorType = result.getInt(result.getColumnIndex("SubscriberAuthorType"));
                        // The click handler derives kastType from channelType.
                        item.channelType = result.getInt(result.getColumnIndex("ChannelType"));
                        break;
                    case 4:
                    case 5:
                        item.kind = ChannelItem.Kind.ChannelChat;
                        item.channelType = result.getInt(result.getColumnIndex("ChannelType"));
                        break;
                }

                // The list is created lazily on the first row, so a non-empty channel cursor
                // always leaves items non-null.
                if (items == null) {
                    items = new ArrayList<>();
                }
                items.add(item);
            } while (result.moveToNext());
            result.close();

            Cursor threads = connection.getChatThreads();
            if (threads.moveToFirst()) {

                // The do-while above has already added at least one channel row, so items is set
                // by this point; the check only repeats the lazy creation.
                if (items == null) {
                    items = new ArrayList<>();
                }

                do {
                    ChannelItem item = new ChannelItem();
                    item.serverChannelId = threads.getLong(threads.getColumnIndex("ChannelServerID"));
                    // For a thread row, channelId comes from localID and threadId from _id,
                    // whereas in a channel row _id is the channel itself.
                    item.channelId = threads.getLong(threads.getColumnIndex("localID"));
                    item.threadId = threads.getLong(threads.getColumnIndex("_id"));
                    item.kastId = threads.getLong(threads.getColumnIndex("kastID"));

                    item.threadType =  threads.getInt(threads.getColumnIndex("ThreadType"));

                    // ThreadType 5 rows are one-to-one chats that take their title, handle and
                    // photo from the thread creator. Every other thread type becomes a kast chat
                    // titled from the kast and carrying its URL and media fields.
                    if (threads.getInt(threads.getColumnIndex("ThreadType")) == 5) {
                        item.title = threads.getString(threads.getColumnIndex("ThreadCreatorName"));
                        item.handle = threads.getString(threads.getColumnIndex("ThreadCreatorNo"));
                        item.imageUrl = threads.getString(threads.getColumnIndex("ThreadPhotoURL"));
                        item.kind = ChannelItem.Kind.OnetoOneChat;
                    } else {
                        item.title = threads.getString(threads.getColumnIndex("Title"));
                        item.handle = threads.getString(threads.getColumnIndex("ChannelHandle"));
                        item.urlPath = threads.getInt(threads.getColumnIndex("URLPath"));
                        item.imageUrl = threads.getString(threads.getColumnIndex("URL"));
                        item.mediaPath = threads.getString(threads.getColumnIndex("MediaPath"));
                        item.kind = ChannelItem.Kind.KastChat;
                    }

                    items.add(item);
                } while (threads.moveToNext());
            }
            threads.close();

            // The adapter gets items in the order built above, so a clicked position maps back to
            // the same ChannelItem.
            ChannelListAdapter adapter = new ChannelListAdapter(this, items);
            listView.setAdapter(adapter);
        } else {
            result.close();
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Reads through the adapter by position rather than through parent, returning the
                // ChannelItem built in loadChannels.
                ChannelItem item = (ChannelItem) listView.getAdapter().getItem(position);

                switch (item.kind) {
                    case Kast: {

                        Intent newContent = new Intent(ShareActivity.this, NewKastContentActivity.class);
                        newContent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        Bundle extras = new Bundle();
                        extras.putString("channelName", item.title);
                        extras.putString("channelHandle", item.handle);
                        extras.putLong("serverChannelID", item.serverChannelId);
                        extras.putLong("channelID", item.channelId);
                        extras.putString("channelcategory", item.category);
                        extras.putString("channelIconURL", item.imageUrl);
                        extras.putInt("subscriberAuthType", item.subscriberAuthorType);
                        extras.putInt("authorType", item.authorType);
                        extras.putInt("channelType", item.channelType);

                        // Only channelType 3 sends kastType 1. For example, a type 6 channel sends
                        // kastType 0.
                        if (item.channelType == 3) {
                            extras.putInt("kastType", 1);
                        } else {
                            extras.putInt("kastType", 0);
                        }

                        newContent.putExtra("intentparam", extras);
                        startActivity(newContent);
                        // Every branch calls finish(), so pressing back from the opened screen
                        // does not return to this picker.
                        finish();
                    }
                    break;
                    case ChannelChat: {
                        ConfigLoader conn = new ConfigLoader(LKApp.instance);
                        // The number of stored threads for this channel picks the target. None
                        // opens an empty chat with thread id 0, exactly one opens that thread by
                        // its _id, and more than one opens ChatThreadList so the user can choose.
                        Cursor threads = conn.getChannelChatThreads(item.channelId);

                        if (threads.getCount() == 0) {
                            Intent intent = new Intent(ShareActivity.this, KastChatActivity.class);
                            intent.putExtra("pthreadid", 0);
                            intent.putExtra("kastid", 0);
                            intent.putExtra("title", item.title);
                            intent.putExtra("channelid", item.channelId);
                            intent.putExtra("titlesub", item.handle);
                            // Channel type 4 keeps threadtype 4. Type 5, the only other type that
                            // becomes ChannelChat, maps to threadtype 3.
                            if (item.channelType == 4)
                                intent.putExtra("threadtype", 4);
                            else
                                intent.putExtra("threadtype", 3);

                            startActivity(intent);
                        } else if (threads.getCount() == 1) {
                            // A fresh cursor sits before its first row, so it must be moved before
                            // _id can be read.
                            threads.moveToFirst();
                            Intent intent = new Intent(ShareActivity.this, KastChatActivity.class);
                            intent.putExtra("pthreadid", threads.getLong(threads.getColumnIndex("_id")));
                            intent.putExtra("kastid", 0);
                            intent.putExtra("title", item.title);
                            intent.putExtra("channelid", item.channelId);
                            intent.putExtra("titlesub", item.handle);
                            if (item.channelType == 4)
                                intent.putExtra("threadtype", 4);
                            else
                                intent.putExtra("threadtype", 3);

                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(ShareActivity.this, ChatThreadList.class);
                            intent.putExtra("kastid", 0);
                            intent.putExtra("title", item.title);
                            intent.putExtra("channelid", item.channelId);
                            startActivity(intent);
                        }
                        threads.close();
                        finish();
                    }
                    break;
                    case KastChat: {
                        ConfigLoader conn = new ConfigLoader(LKApp.instance);
                        // The same three-way choice as the channel chat case, but threads are
                        // looked up by the item's kastId and its own threadType is passed through
                        // unchanged.
                        Cursor threads = conn.getKastChatThreads(item.kastId);

                        if (threads.getCount() == 0) {
                            Intent intent = new Intent(ShareActivity.this, KastChatActivity.class);
                            intent.putExtra("pthreadid", 0);
                            intent.putExtra("kastid", 0);
                            intent.putExtra("title", item.title);
                            intent.putExtra("channelid", item.channelId);
                            intent.putExtra("titlesub", item.handle);
                            intent.putExtra("threadtype", item.threadType);

                            startActivity(intent);
                        } else if (threads.getCount() == 1) {
                            threads.moveToFirst();
                            Intent intent = new Intent(ShareActivity.this, KastChatActivity.class);
                            intent.putExtra("pthreadid", threads.getLong(threads.getColumnIndex("_id")));
                            intent.putExtra("kastid", 0);
                            intent.putExtra("title", item.title);
                            intent.putExtra("channelid", item.channelId);
                            intent.putExtra("titlesub", item.handle);
                            intent.putExtra("threadtype", item.threadType);

                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(ShareActivity.this, ChatThreadList.class);
                            intent.putExtra("kastid", 0);
                            intent.putExtra("title", item.title);
                            intent.putExtra("channelid", item.channelId);
                            startActivity(intent);
                        }
                        threads.close();

                        finish();
                    }
                    break;

                    case OnetoOneChat: {
                        // One-to-one rows already carry their thread id from the thread cursor, so
                        // no lookup is needed and threadtype is always 5.
                        Intent intent = new Intent(ShareActivity.this, KastChatActivity.class);
                        intent.putExtra("pthreadid", item.threadId);
                        intent.putExtra("kastid", 0);
                        intent.putExtra("title", item.title);
                        intent.putExtra("channelid", item.channelId);
                        intent.putExtra("titlesub", item.handle);
                        intent.putExtra("threadtype", 5);

                        startActivity(intent);

                        finish();
                    }
                    break;
                }
            }
        });
    }

    public void readShareIntent (){
        sharedIntent = null;

        Intent intent = this.getIntent();

        if (intent != null) {
            String action = intent.getAction();
            String type = intent.getType();

            // A send without a MIME type is ignored and leaves sharedIntent null.
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                sharedIntent = intent;
            }
        }
    }

    /**
     * listView must be found before loadChannels, which sets both its adapter and its click
     * listener. readShareIntent runs last, which is still before any list click can arrive.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listView = (ListView) findViewById(R.id.list);

        loadChannels();
        readShareIntent();
    }
}
