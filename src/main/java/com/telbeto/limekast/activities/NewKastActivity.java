package com.telbeto.limekast.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.soundcloud.android.crop.Crop;
import com.telbeto.limekast.R;
import com.telbeto.limekast.activities.base.BaseActivity;
import com.telbeto.limekast.adapters.KastPagerAdapter;
import com.telbeto.limekast.callbacks.BundleEventListener;
import com.telbeto.limekast.core.ConfigLoader;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.listeners.KastChangeListener;
import com.telbeto.limekast.listeners.KastEditListener;

/**
 * The kast pager: shows the kasts of one source (inbox, unread, bookmarks, a chat list, a cabinet
 * folder, the directory or a contact) page by page, starting at the selected kast, with share,
 * bookmark and edit buttons for the page on screen.
 */
public class NewKastActivity extends BaseActivity implements KastChangeListener, BundleEventListener {

    ViewPager pager;
    KastPagerAdapter adapter;
    ConfigLoader db;
    /** The page on screen, as told by the pages themselves. */
    Fragment visibleFragment;

    // The kast on screen, read from the database when its page becomes visible.
    long kastId;
    long channelId;
    long kastServerId;
    long channelServerId;
    String title = "";
    String description = "";
    String channelName = "";
    String mediaPath = "";
    int urlPath;
    int downloadStatus;
    int isShareable;
    int kastChatType;

    /**
     * The classification state of the kast on screen changed (LK.KAST.CLASSIFICATION.UPDATE): the
     * pages are made anew from the database.
     */
    BroadcastReceiver classificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getLongExtra("serverkastid", 0) == kastServerId) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * The server deleted a kast: the pages are built again from their source, on the same kast when
     * it is still there. A finished download of the kast on screen brings its file into the share.
     */
    BroadcastReceiver kastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("DownloadManager.Action.Success".equals(intent.getAction())) {
                if (intent.getLongExtra("itemId", 0) == kastId) {
                    loadCurrentKast();
                }
                return;
            }
            showPages(kastId);
            if (adapter.getCount() == 0) {
                finish();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(classificationReceiver, new IntentFilter("LK.KAST.CLASSIFICATION.UPDATE"));
    }

    @Override
    protected void onPause() {
        unregisterReceiver(classificationReceiver);
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_kast);
        Toolbar toolbar = (Toolbar) findViewById(R.id.a_kast_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        db = new ConfigLoader(this);

        pager = (ViewPager) findViewById(R.id.a_kast_pager);
        showPages(getIntent().getLongExtra("kastID", 0));
        IntentFilter filter = new IntentFilter("DELETE_REQUEST");
        filter.addAction("DownloadManager.Action.Success");
        registerReceiver(kastReceiver, filter);

        findViewById(R.id.a_kast_share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareKast();
            }
        });
        findViewById(R.id.a_kast_bm_buttondo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBookmark(1);
            }
        });
        findViewById(R.id.a_kast_bm_buttonundo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBookmark(0);
            }
        });
        findViewById(R.id.a_kast_edit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (visibleFragment instanceof KastEditListener) {
                    ((KastEditListener) visibleFragment).onActionClicked();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(kastReceiver);
        super.onDestroy();
    }

    /** The pages of the intent's source, starting at the selected kast. */
    void showPages(long selectedKastId) {
        Intent intent = getIntent();
        String args = intent.hasExtra("args") ? intent.getStringExtra("args") : "";
        adapter = new KastPagerAdapter(getSupportFragmentManager(), this, intent.getLongExtra("uniqueValue", 0),
                selectedKastId, intent.getStringExtra("requestFrom"), args);
        pager.setAdapter(adapter);
        pager.setCurrentItem(adapter.selectedPosition);
    }

    /**
     * A page came on screen: its kast becomes the one the toolbar buttons act on, and it is marked
     * read (reported to the server as action 2 the first time).
     */
    @Override
    public void onKastFragmentVisible(Fragment fragment) {
        visibleFragment = fragment;
        kastId = fragment.getArguments().getLong("kastID");
        showEditButton(false);
        loadCurrentKast();
    }

    @Override
    public void showEditButton(boolean visible) {
        findViewById(R.id.a_kast_edit_button).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * A player on a page finished downloading the kast's media: the share button now includes it.
     */
    @Override
    public void onEvent(String event, Bundle data) {
        if ("ANY.MEDIA_DOWNLOADED".equals(event)) {
            loadCurrentKast();
        }
    }

    void loadCurrentKast() {
        Cursor c = db.getKast(kastId);
        title = c.getString(c.getColumnIndexOrThrow("Title"));
        description = c.getString(c.getColumnIndexOrThrow("Description"));
        channelName = c.getString(c.getColumnIndex("ChannelName"));
        channelId = c.getLong(c.getColumnIndexOrThrow("ChannelID"));
        kastServerId = c.getLong(c.getColumnIndexOrThrow("KastServerID"));
        channelServerId = c.getLong(c.getColumnIndexOrThrow("KastsChannelServerID"));
        mediaPath = c.getString(c.getColumnIndexOrThrow("MediaPath"));
        urlPath = c.getInt(c.getColumnIndexOrThrow("URLPath"));
        downloadStatus = c.getInt(c.getColumnIndexOrThrow("IsMediaDownloading"));
        isShareable = c.getInt(c.getColumnIndexOrThrow("IsKastShareable"));
        kastChatType = c.getInt(c.getColumnIndex("KastChatType"));
        int bookmarked = c.getInt(c.getColumnIndex("IsBookMarked"));
        int isRead = c.getInt(c.getColumnIndex("IsRead"));
        c.close();

        ((TextView) findViewById(R.id.a_kast_toolbar_title)).setText(channelName);
        showBookmark(bookmarked);
        if (isRead == 0) {
            db.markKastRead(kastId);
            LKApp.instance.settings.reportKastAction(2, kastServerId, channelServerId);
            LKApp.instance.updateBadgeCount();
        }
    }

    void showBookmark(int bookmarked) {
        findViewById(R.id.a_kast_bm_buttondo).setVisibility(bookmarked == 1 ? View.GONE : View.VISIBLE);
        findViewById(R.id.a_kast_bm_buttonundo).setVisibility(bookmarked == 1 ? View.VISIBLE : View.GONE);
    }

    void setBookmark(int bookmarked) {
        db.setKastBookmark(kastId, bookmarked);
        showBookmark(bookmarked);
    }

    /**
     * Shares the kast on screen: its title and text, with its media file when it is downloaded
     * (through the app's file provider, like the chat screen). A kast that is not shareable only
     * gets a notice.
     */
    public void shareKast() {
        if (isShareable == 0) {
            LKApp.instance.settings.showToast(getString(R.string.toast_kastnoshare), Toast.LENGTH_SHORT);
            return;
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_SUBJECT, title);
        share.putExtra(Intent.EXTRA_TEXT, title + "\n" + description);
        share.setType("text/plain");
        if (urlPath != 0 && downloadStatus == 2) {
            Uri file = Uri.parse("content://com.telbeto.limekast.fileprovider/datadir/" + channelId + "/" + mediaPath);
            share.putExtra(Intent.EXTRA_STREAM, file);
            share.setType(urlPath == 1 ? "image/*" : urlPath == 2 ? "video/*" : urlPath == 3 ? "audio/*" : "application/pdf");
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        startActivity(Intent.createChooser(share, getString(R.string.menu_share)));
    }

    /**
     * Opens the chat of the kast on screen: a new thread when it has none, its thread when it has
     * one, the list of its threads otherwise (the same choice the share screen makes).
     */
    public void openChatThread() {
        Cursor threads = db.getKastChatThreads(kastId);
        if (threads.getCount() > 1) {
            Intent intent = new Intent(this, ChatThreadList.class);
            intent.putExtra("kastid", kastId);
            intent.putExtra("title", title);
            intent.putExtra("channelid", channelId);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, KastChatActivity.class);
            intent.putExtra("pthreadid", threads.moveToFirst() ? threads.getLong(threads.getColumnIndex("_id")) : 0L);
            intent.putExtra("kastid", kastId);
            intent.putExtra("channelid", channelId);
            intent.putExtra("title", title);
            intent.putExtra("titlesub", channelName);
            // A kast's chat is a group chat (2) or, by default, a chat with its author (1).
            intent.putExtra("threadtype", kastChatType == 2 ? 2 : 1);
            startActivity(intent);
        }
        threads.close();
    }

    /**
     * The crop that a page starts goes through this activity (android-crop starts it from the
     * activity), so its result is passed on to the page on screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Crop.REQUEST_CROP && visibleFragment != null) {
            visibleFragment.onActivityResult(requestCode, resultCode, data);
        }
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
