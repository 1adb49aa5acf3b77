/*
 * Shows a searchable list of subscribers for one channel or kast, fetched ten at a time from the
 * subscriber list API, and opens a one-to-one chat with a tapped contact. loadNextPage sends a
 * request and sets loading. onResponse and onError then clear that flag or keep it set. The scroll
 * listener asks for another page near the list's end until pageNumber * 10 reaches the server's
 * total. performSearch restarts from page 0, and staleReply makes a reply still in flight be
 * dropped. ConfigLoader is used only for one-to-one thread lookup and saving contacts.
 */
package com.telbeto.limekast.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telbeto.limekast.R;
import com.telbeto.limekast.activities.base.BaseActivity;
import com.telbeto.limekast.adapters.ContactListAdapter;
import com.telbeto.limekast.network.callback.ApiCallback;
import com.telbeto.limekast.network.request.ApiRequest;
import com.telbeto.limekast.data.ChannelRegistry;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.core.ConfigLoader;
import com.telbeto.limekast.models.ContactItem;
import com.telbeto.limekast.models.ChannelInfo;
import com.telbeto.limekast.views.AlphaSideSelector;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class SubscriberListActivity extends BaseActivity implements ApiCallback {

    ListView listView;
    AlphaSideSelector sideSelector;

    ConfigLoader database;

    ContactListAdapter adapter;
    /**
     * True while a request is pending, and also left true after an error, in both cases blocking
     * loadNextPage.
     */
    boolean loading = false;
    String searchText = "";
    /**
     * Counts the pages received so far, which is also the page number sent with the next request.
     */
    int pageNumber = 0;
    /**
     * Taken from the first page's "total" (known once pageNumber is past 0), and set to -1 on
     * failure.
     */
    int totalCount = 0;
    /** Set when a search is made while a page request is pending: that reply is dropped. */
    boolean staleReply = false;
    AbsListView.OnScrollListener scrollListener;
    long channelId = 0;
    long kastId = 0;

    public void openNewKast (long localKastId) {
        Intent kast = new Intent(SubscriberListActivity.this, NewKastActivity.class);
        kast.putExtra("requestFrom", "CONTACT");
        kast.putExtra("kastID", localKastId);
        startActivityForResult(kast, 1);
    }

    /**
     * Resets paging and the end of the list, clears the list and loads its first page for the
     * search text; an empty text loads the whole list again. A search made while a page request is
     * pending is sent once that reply came.
     */
    void performSearch (View view){
        pageNumber = 0;
        // Example: with a request pending and totalCount 40, staleReply becomes true and loading
        // stays true, so the loadNextPage call below returns at once. After an error, totalCount
        // is -1, so loading becomes false and a new request goes out right away.
        staleReply = loading && totalCount != -1;
        loading = staleReply;
        totalCount = 0;
        EditText et = (EditText) findViewById(R.id.search_txt);
        this.searchText = et.getText().toString();
        // Clears the list before the first page of new results arrives.
        adapter.setItems(null, searchText);
        if (!this.searchText.isEmpty()) {
            TextView emptyText = (TextView) findViewById(R.id.emptyText);
            emptyText.setText(R.string.no_content_search_result_cabinet);

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // Reattached because loadNextPage removes the listener once the previous results were
        // exhausted.
        listView.setOnScrollListener(scrollListener);
        this.loadNextPage();
    }

    public void openContactChat (final ContactItem contact) {

        // Tapping your own entry does nothing.
        if(!contact.deviceId.equals(LKApp.instance.settings.deviceId)){
            int verificationStatus = LKApp.instance.settings.verificationStatus;
            // An unverified user (status 0) gets only a toast and no chat opens.
            if (verificationStatus == 0) {
                LKApp.instance.settings.showToast(getString(R.string.chatmobile), Toast.LENGTH_SHORT);
            } else {
                int oneToOneStatus = 0;
                long threadIDLocal = 0;
                Cursor entries = (new ConfigLoader(this)).getOneToOneThread(contact.deviceId);

                // Without a stored thread, the chat opens with thread id 0 and status 0.
                if (entries.getCount() != 0) {
                    entries.moveToFirst();
                    oneToOneStatus = entries.getInt(entries.getColumnIndex("ChatThreadOneToOneStatus"));
                    threadIDLocal = entries.getLong(entries.getColumnIndex("_id"));
                }

                entries.close();
                (new ConfigLoader(this)).saveContact(contact.deviceId, contact.name, contact.countryCode + contact.phoneNumber, contact.photoUrl);

                Intent intent = new Intent(getApplicationContext(), KastChatActivity.class);
                intent.putExtra("pthreadid", threadIDLocal);
                intent.putExtra("kastid", 0);
                intent.putExtra("title", contact.name);
                intent.putExtra("channelid", 0);
                intent.putExtra("onetoonedestdid", contact.deviceId);
                // A thread with status 2 shows the raw country code plus number as its subtitle
                // instead of the contact's subtitle.
                if (oneToOneStatus != 2) {
                    intent.putExtra("titlesub", contact.getSubtitle());
                } else {
                    intent.putExtra("titlesub", contact.countryCode + contact.phoneNumber);
                }
                intent.putExtra("threadtype", 5);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onError(String requestId, int statusCode, String message, String error) {
        // The reply belongs to a request sent before the latest search, so it is discarded and
        // page 0 for the new text is requested instead.
        if (staleReply) {
            staleReply = false;
            loading = false;
            loadNextPage();
            return;
        }
        ((TextView) findViewById(R.id.emptyText)).setText(message);
        findViewById(R.id.emptyText).setVisibility(View.VISIBLE);
        findViewById(R.id.emptyProgress).setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
        // With loading left true, loadNextPage returns early until the next search.
        this.totalCount = -1;
        this.loading = true;
    }

    @Override
    public void onProgress(String requestId, long bytesWritten, long totalSize) {

    }

    @Override
    public void onFile(String requestId, File file) {
        // Clears loading without advancing pageNumber.
        this.loading = false;
    }

    @Override
    public void onResponse(String requestId, JSONObject response, String rawResponse) {
        if (staleReply) {
            staleReply = false;
            loading = false;
            loadNextPage();
            return;
        }
        // Any status other than 1 is handled like an error: the status text is shown and paging
        // stops until the next search.
        if (response.optInt("status") == 1) {

            if (this.pageNumber == 0) {
                // The total is read only from the first page; later pages keep that value.
                this.totalCount = response.optInt("total", 0);
            }

            this.pageNumber++;
            ArrayList<ContactItem> contacts = ContactItem.fromJsonArray(response.optJSONArray("Data"));
            adapter.setItems(contacts, searchText);
            findViewById(R.id.emptyText).setVisibility(View.VISIBLE);
            findViewById(R.id.emptyProgress).setVisibility(View.GONE);

            this.loading = false;
        } else {
            String message = response.optString("status_text");
            ((TextView) findViewById(R.id.emptyText)).setText(message);
            findViewById(R.id.emptyText).setVisibility(View.VISIBLE);
            findViewById(R.id.emptyProgress).setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
            this.totalCount = -1;
            this.loading = true;
        }
    }

    void loadNextPage () {
        if (this.loading) {
            return;
        } else if (this.pageNumber != 0 && this.pageNumber * 10 >= this.totalCount) {
            this.listView.setOnScrollListener(null);
        } else {
            findViewById(R.id.emptyText).setVisibility(View.GONE);
            findViewById(R.id.emptyProgress).setVisibility(View.VISIBLE);

            RequestParams params = new RequestParams();
            params.put("channelid", this.channelId);
            // Type 0 asks for channel subscribers and type 1 for kast subscribers, chosen by
            // whether a kast id was passed in.
            if (kastId == 0){
                params.put("type", 0);
            } else {
                params.put("type", 1);
            }
            params.put("kastid", this.kastId);
            params.put("deviceid", LKApp.instance.settings.deviceId);
            params.put("limit", 10);
            params.put("pageno", pageNumber);
            params.put("searchtext", searchText);

            ApiRequest request = new ApiRequest(this, params, LKApp.instance.settings.subscriberListUrl, this);
            request.execute();

            loading = true;
        }
    }

    void setupSearch (){
        EditText et = (EditText) findViewById(R.id.search_txt);
        // The search box starts empty, matching the empty searchText of the first load in
        // onCreate.
        et.setText("");

        EditText editText = (EditText) findViewById(R.id.search_txt);
        editText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch(textView);
                    handled = true;
                }
                return handled;
            }
        });

        findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSearch(v);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscriber_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setElevation(0);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        adapter = new ContactListAdapter(this, null);

        listView = (ListView) findViewById(R.id.contentList);

        listView.setEmptyView(findViewById(R.id.empty));

        sideSelector = (AlphaSideSelector) findViewById(R.id.side_selector);
        sideSelector.setListView(listView);

        database = new ConfigLoader(LKApp.instance);

        Intent intent = getIntent();
        channelId = intent.getLongExtra("serverChannelID", 0);
        kastId = intent.getLongExtra("serverKastID", 0);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                ChannelInfo kast = (ChannelInfo) parent.getItemAtPosition(position);
                openNewKast(kast.id);
            }
        });

        listView.setAdapter(adapter);

        // Replaces the listener set above
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContactItem contactItem = (ContactItem) adapter.getItem(position);
                openContactChat(contactItem);
            }
        });

        scrollListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last visible row reaches the second-to-last item. For example, 10
                // items, first visible 3 and 6 visible give 9 >= 9.
                if (firstVisibleItem + visibleItemCount >= totalItemCount - 1) {
                    if (!loading) {
                        loadNextPage();
                    }
                }
            }
        };
        this.listView.setOnScrollListener(scrollListener);

        adapter.notifyDataSetChanged();
        // The first page loads with empty search text before the search listeners are attached.
        loadNextPage();
        setupSearch();
    }

    @Override
    protected void onDestroy() {
        // ChannelRegistry.channels is static, so clearing it here empties it for every other screen
        // too.
        if (ChannelRegistry.channels != null)
            ChannelRegistry.channels.clear();
        ChannelRegistry.channels = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button behaves like back, then falls through to the default handling.
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
