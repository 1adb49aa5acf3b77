package com.telbeto.limekast.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.telbeto.limekast.R;
import com.telbeto.limekast.activities.base.BaseActivity;
import com.telbeto.limekast.adapters.ComposeAdapter;
import com.telbeto.limekast.core.ConfigLoader;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.media.ChannelListLoader;
import com.telbeto.limekast.models.ChannelInfo2;
import com.telbeto.limekast.models.ComposeItem;

import java.util.ArrayList;

/**
 * The main screen. FragmentToPlace "SubscribedChannel" lists the subscribed channels (a directory
 * channel opens its A-Z list); "KastInbox" lists the kasts of the channel given by channelID,
 * searchable, and a tap opens the kast in NewKastActivity among the listed ones; the channel's cabinet
 * opens from its menu once the channel has folders, and a tap on its title opens the channel's page
 * (its settings, statistics and groups); "Bookmark" lists the bookmarked kasts. The options menu
 * leads to the screens nothing else starts.
 */
public class HomeActivity extends BaseActivity {

    ListView list;
    /** Local id of the channel whose inbox is shown; 0 in the channel list. */
    long channelId;
    long serverChannelId;
    SimpleCursorAdapter kastAdapter;
    /** The pager source of the listed kasts: "Inbox" or "Bookmark". */
    String source;
    /** The inbox search text; "" lists every kast. */
    String filterText = "";

    /**
     * A new, changed or deleted kast (XmppHandler's "NewMsg", "DELETE_REQUEST"), the app's tabs and
     * theme (LKAPP.UI.CHANGE), the channel's earlier kasts (PreviousKastStatus) or its synced cabinet
     * reload the list.
     */
    BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadList();
            supportInvalidateOptionsMenu();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        list = (ListView) findViewById(R.id.list);
        list.setEmptyView(findViewById(android.R.id.empty));

        String place = getIntent().getStringExtra("FragmentToPlace");
        if ("KastInbox".equals(place) || "Bookmark".equals(place)) {
            channelId = getIntent().getLongExtra("channelID", 0);
            serverChannelId = getIntent().getLongExtra("channelServerID", 0);
            source = "Bookmark".equals(place) ? "Bookmark" : "Inbox";
            getSupportActionBar().setTitle(source.equals("Inbox") ? getIntent().getStringExtra("channelName") : getString(R.string.menu_bookmarks));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            if (source.equals("Inbox")) {
                toolbar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openChannelPage();
                    }
                });
                findViewById(R.id.inbox_search).setVisibility(View.VISIBLE);
                ((EditText) findViewById(R.id.inbox_search)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                        if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                            return false;
                        }
                        filterText = view.getText().toString().trim();
                        loadList();
                        return true;
                    }
                });
            }
            kastAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                    new String[]{"Title", "ReceivedOn"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
            list.setAdapter(kastAdapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(HomeActivity.this, NewKastActivity.class);
                    intent.putExtra("requestFrom", source);
                    intent.putExtra("uniqueValue", channelId);
                    intent.putExtra("kastID", id);
                    intent.putExtra("args", filterText);
                    startActivity(intent);
                }
            });
        } else {
            getSupportActionBar().setTitle(R.string.home_subscribed_channels);
            ((TextView) findViewById(android.R.id.empty)).setText(R.string.home_no_channels);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ComposeItem channel = (ComposeItem) parent.getItemAtPosition(position);
                    if (channel.channelType == 7) {
                        startActivity(new Intent(HomeActivity.this, ContactActivity.class).putExtra("requestFrom", "DIRECTORY"));
                        return;
                    }
                    Intent intent = new Intent(HomeActivity.this, HomeActivity.class);
                    intent.putExtra("FragmentToPlace", "KastInbox");
                    intent.putExtra("channelServerID", channel.serverChannelId);
                    intent.putExtra("channelID", channel.channelId);
                    intent.putExtra("channelName", channel.channelName);
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("NewMsg");
        filter.addAction("DELETE_REQUEST");
        filter.addAction("LKAPP.UI.CHANGE");
        filter.addAction("PreviousKastStatus");
        filter.addAction("CHANNEL.DATA.CABINET.SYNC");
        registerReceiver(newMessageReceiver, filter);
        LKApp.instance.clearNotifications();
        loadList();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(newMessageReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (kastAdapter != null) {
            kastAdapter.changeCursor(null);
        }
        super.onDestroy();
    }

    /** The subscribed channel's page, as SubscribeFragment shows it to the channel's own screen. */
    void openChannelPage() {
        ArrayList<ChannelInfo2> channel = new ArrayList<>();
        Cursor cursor = new ConfigLoader(this).getChannelInfo(serverChannelId);
        if (cursor.moveToFirst()) {
            channel.add(ChannelListLoader.toChannel(cursor));
        }
        cursor.close();
        Intent intent = new Intent(this, SubscribeActivity.class);
        intent.putExtra("SearchArrayList", channel);
        intent.putExtra("requestFrom", "ChannelViewActivity");
        startActivity(intent);
    }

    /**
     * Reads the channel's kasts, or the subscribed channels, from the database again.
     */
    void loadList() {
        ConfigLoader database = new ConfigLoader(this);
        if (kastAdapter != null) {
            kastAdapter.changeCursor("Bookmark".equals(source) ? database.getBookmarkedKasts()
                    : filterText.isEmpty() ? database.getInboxKasts(channelId) : database.getFilteredInboxKasts(channelId, filterText));
            return;
        }
        ArrayList<ComposeItem> channels = new ArrayList<>();
        Cursor cursor = database.getSubscribedChannels();
        while (cursor.moveToNext()) {
            channels.add(new ComposeItem(cursor.getString(cursor.getColumnIndexOrThrow("ChannelName")),
                    cursor.getString(cursor.getColumnIndexOrThrow("ChannelLogo")),
                    cursor.getString(cursor.getColumnIndexOrThrow("ChannelHandle")),
                    cursor.getLong(cursor.getColumnIndexOrThrow("ChannelServerID")),
                    cursor.getString(cursor.getColumnIndexOrThrow("ChannelCategory")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("AuthorType")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("SubscriberAuthorType")),
                    cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("ChannelType"))));
        }
        cursor.close();
        list.setAdapter(new ComposeAdapter(this, channels));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        menu.findItem(R.id.home_cabinet).setVisible(kastAdapter != null && new ConfigLoader(this).hasFolders(serverChannelId));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?> screen;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.home_search:
                screen = SearchActivity.class;
                break;
            case R.id.home_newkast:
                screen = NewKastListActivity.class;
                break;
            case R.id.home_unread:
                screen = UnreadActivity.class;
                break;
            case R.id.home_contacts:
                screen = ContactActivity.class;
                break;
            case R.id.home_bookmarks:
                startActivity(new Intent(this, HomeActivity.class).putExtra("FragmentToPlace", "Bookmark"));
                return true;
            case R.id.home_settings:
                screen = SettingListActivity.class;
                break;
            case R.id.home_cabinet:
                Intent cabinet = new Intent(this, CabinetListActivity.class);
                cabinet.putExtra("serverChannelID", serverChannelId);
                cabinet.putExtra("channelName", getIntent().getStringExtra("channelName"));
                startActivity(cabinet);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(new Intent(this, screen));
        return true;
    }
}
