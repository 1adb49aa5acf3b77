package com.telbeto.limekast.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telbeto.limekast.R;
import com.telbeto.limekast.activities.base.BaseActivity;
import com.telbeto.limekast.core.ConfigLoader;

import java.util.ArrayList;

/**
 * Lists the chat threads of a channel (or, when a kast id is given, of that kast) and opens the
 * chosen one in KastChatActivity.
 */
public class ChatThreadList extends BaseActivity {

    long kastId;
    long channelId;
    String title;
    ArrayList<Long> threadIds = new ArrayList<Long>();
    ArrayList<Integer> threadTypes = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_thread_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.ctl_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        // callers put the ids as int or long
        Bundle extras = getIntent().getExtras();
        kastId = ((Number) extras.get("kastid")).longValue();
        channelId = ((Number) extras.get("channelid")).longValue();
        title = extras.getString("title");
        ((TextView) findViewById(R.id.ctl_toolbar_title)).setText(title);

        ListView threadList = (ListView) findViewById(R.id.ctl_threadlist);
        threadList.setEmptyView(findViewById(android.R.id.empty));
        threadList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ChatThreadList.this, KastChatActivity.class);
                intent.putExtra("pthreadid", (long) threadIds.get(position));
                intent.putExtra("kastid", kastId);
                intent.putExtra("title", title);
                intent.putExtra("channelid", channelId);
                intent.putExtra("titlesub", (String) parent.getItemAtPosition(position));
                intent.putExtra("threadtype", (int) threadTypes.get(position));
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadThreads();
    }

    /** One row per thread, named after the member who started it. */
    void loadThreads() {
        ConfigLoader db = new ConfigLoader(this);
        Cursor cursor = kastId != 0 ? db.getKastChatThreads(kastId) : db.getChannelChatThreads(channelId);
        ArrayList<String> names = new ArrayList<String>();
        threadIds.clear();
        threadTypes.clear();
        while (cursor.moveToNext()) {
            threadIds.add(cursor.getLong(cursor.getColumnIndex("_id")));
            threadTypes.add(cursor.getInt(cursor.getColumnIndex("ThreadType")));
            String creator = cursor.getString(cursor.getColumnIndex("ThreadCreatorName"));
            names.add(creator.isEmpty() ? title : creator);
        }
        cursor.close();
        ((ListView) findViewById(R.id.ctl_threadlist)).setAdapter(
                new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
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
