package com.telbeto.limekast.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.telbeto.limekast.R;
import com.telbeto.limekast.activities.base.BaseActivity;
import com.telbeto.limekast.core.ConfigLoader;
import com.telbeto.limekast.core.LKApp;

/**
 * The unread kasts and polls of every channel (opened from the new-kast notification); a tap opens
 * the kast among the unread ones in NewKastActivity, or the poll.
 */
public class UnreadActivity extends BaseActivity {

    SimpleCursorAdapter adapter;

    /** A new kast (XmppHandler's "NewMsg") or a deleted one reloads the list. */
    BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadList();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unread);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.title_activity_unread);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ListView list = (ListView) findViewById(R.id.list);
        list.setEmptyView(findViewById(android.R.id.empty));
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{"Title", "ChannelName"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor item = (Cursor) parent.getItemAtPosition(position);
                if (item.getInt(item.getColumnIndex("IsPoll")) == 1) {
                    startActivity(new Intent(UnreadActivity.this, PrviewPollActivity.class).putExtra("pollid", id));
                    return;
                }
                Intent intent = new Intent(UnreadActivity.this, NewKastActivity.class);
                intent.putExtra("requestFrom", "Unread");
                intent.putExtra("uniqueValue", 0L);
                intent.putExtra("kastID", id);
                intent.putExtra("args", "");
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("NewMsg");
        filter.addAction("DELETE_REQUEST");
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
        adapter.changeCursor(null);
        super.onDestroy();
    }

    void loadList() {
        adapter.changeCursor(new ConfigLoader(this).getUnreadKastTitles());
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
