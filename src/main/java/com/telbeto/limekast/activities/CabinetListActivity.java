package com.telbeto.limekast.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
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
import com.telbeto.limekast.core.ConfigLoader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A channel's cabinet folder (extras serverChannelID, uniqueValue = the folder id, 0 for the cabinet's top,
 * channelName): its sub-folders, then its kasts filtered by a search pattern. A tap opens a sub-folder here,
 * or the kast in NewKastActivity among the kasts that match the same pattern. The list follows the
 * cabinet's sync broadcasts.
 */
public class CabinetListActivity extends BaseActivity {

    /** Key of the search pattern in the JSON args that NewKastActivity passes to KastPagerAdapter. */
    public static String SEARCH_PATTERN_KEY = "searchPattern";

    SimpleCursorAdapter adapter;
    long uniqueValue;
    long serverChannelId;
    String searchPattern = "";

    BroadcastReceiver cabinetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getLongExtra("serverchannelid", 0) == serverChannelId) {
                loadList();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cabinet_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getIntent().hasExtra("channelName") ? getIntent().getStringExtra("channelName") : getString(R.string.title_activity_cabinet));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        uniqueValue = getIntent().getLongExtra("uniqueValue", 0);
        serverChannelId = getIntent().getLongExtra("serverChannelID", 0);

        ListView list = (ListView) findViewById(R.id.list);
        list.setEmptyView(findViewById(android.R.id.empty));
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{"Title", "ReceivedOn"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor item = (Cursor) parent.getItemAtPosition(position);
                if (item.getInt(item.getColumnIndex("IsFolder")) == 1) {
                    Intent folder = new Intent(CabinetListActivity.this, CabinetListActivity.class);
                    folder.putExtras(getIntent());
                    folder.putExtra("uniqueValue", id);
                    startActivity(folder);
                    return;
                }
                JSONObject args = new JSONObject();
                try {
                    args.put(SEARCH_PATTERN_KEY, searchPattern);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(CabinetListActivity.this, NewKastActivity.class);
                intent.putExtra("requestFrom", "CABINET");
                intent.putExtra("uniqueValue", uniqueValue);
                intent.putExtra("kastID", id);
                intent.putExtra("args", args.toString());
                startActivity(intent);
            }
        });

        ((EditText) findViewById(R.id.cabinet_search)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchPattern = view.getText().toString().trim();
                    loadList();
                    return true;
                }
                return false;
            }
        });
        loadList();
        IntentFilter filter = new IntentFilter("CHANNEL.DATA.CABINET");
        filter.addAction("CHANNEL.DATA.CABINET.SYNC");
        registerReceiver(cabinetReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(cabinetReceiver);
        adapter.changeCursor(null);
        super.onDestroy();
    }

    void loadList() {
        adapter.changeCursor(new ConfigLoader(this).getCabinetContent(serverChannelId, uniqueValue, searchPattern));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
