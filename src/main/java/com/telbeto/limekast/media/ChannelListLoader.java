/*
 * Reads the channel rows for one category and subscription filter from a ConfigLoader cursor on a
 * background thread and builds a ChannelInfo2 per row with toChannel. Back on the main thread it
 * hides the progress view and passes the rows, packed by groupChannels, to the listener's
 * showSingleTabResults. startLoad is the entry point: it stores its arguments in fields that
 * LoadChannelsTask reads, cancels any task still running and starts a new one, so the task field
 * holds only the latest load.
 */
package com.telbeto.limekast.media;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;

import com.telbeto.limekast.callbacks.ChannelListCallback;
import com.telbeto.limekast.core.ConfigLoader;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.core.RegistrationClient;
import com.telbeto.limekast.models.ChannelGroup;
import com.telbeto.limekast.models.ChannelInfo2;

import java.util.ArrayList;

/**
 * Loads a channel list from the local database in an AsyncTask and hands it to the listener grouped in threes.
 */
public class ChannelListLoader {
    public int subscriptionFilter = 0;

    /**
     * The task started by the latest startLoad; onCancelled compares against it to decide whether
     * it may hide the progress view.
     */
    public AsyncTask task=null;
    public RegistrationClient settings = LKApp.instance.settings;
    /**
     * Replaced by a fresh list on every startLoad, so rows from one load are not appended to an
     * earlier load's list.
     */
    public ArrayList<ChannelInfo2> channels;
    public Context context;
    public int categoryId;
    public View progressView;
    public ChannelListCallback listener;


    /**
     * Packs the list into consecutive groups of three in input order, filling first, second and
     * third; counter cycles 1, 2, 3 and a new group starts each time it returns to 1. A size not
     * divisible by three leaves trailing slots null: 7 channels give 3 groups, the last holding
     * only first. An empty list yields an empty result.
     */
    public ArrayList<ChannelGroup> groupChannels(ArrayList<ChannelInfo2> channels) {
        ArrayList<ChannelGroup> ret = new ArrayList<ChannelGroup>();
        ChannelGroup currGroup = new ChannelGroup(null, null, null);
        int counter = 1;
        for(int i=0; i< channels.size();i++) {
            switch(counter) {
                case 1: {
                    currGroup = new ChannelGroup(null, null, null);
                    ret.add(currGroup);
                    currGroup.first = channels.get(i);
                    counter++;
                    break;
                }
                case 2: {
                    currGroup.second = channels.get(i);
                    counter++;
                    break;
                }
                case 3: {
                    currGroup.third = channels.get(i);
                    counter = 1;
                    break;
                }
            }
        }
        return ret;
    }

    /** The channel of the cursor's row (the directory's CHANNEL-LIST columns). */
    public static ChannelInfo2 toChannel(Cursor cur) {
        // Columns are looked up by name, so the cursor must carry every one named here. The
        // cursor's total row count, not a per-row value, is passed as one argument, so every
        // channel from one cursor gets the same count. isEmailReq becomes true only when its
        // column holds exactly 1.
        return new ChannelInfo2(cur.getString(cur.getColumnIndex("ChannelName")),
                cur.getString(cur.getColumnIndex("ChannelDesc")),
                cur.getInt(cur.getColumnIndex("IsSubscribed")),
                cur.getString(cur.getColumnIndex("ChannelLogo")),
                cur.getString(cur.getColumnIndex("ChannelHandle")),
                cur.getInt(cur.getColumnIndex("TotalSubscriberCount")),
                cur.getLong(cur.getColumnIndex("ChannelServerID")),
                cur.getInt(cur.getColumnIndex("IsMVR")),
                cur.getInt(cur.getColumnIndex("SubscApprovalType")),
                cur.getString(cur.getColumnIndex("PWD")),
                cur.getInt(cur.getColumnIndex("AuthorType")),
                cur.getCount(),
                cur.getString(cur.getColumnIndex("ChannelCategory")),
                cur.getInt(cur.getColumnIndex("HasPWD")),
                cur.getString(cur.getColumnIndex("ChannelCategoryIcon")),
                cur.getInt(cur.getColumnIndex("isLocationReq")),
                cur.getInt(cur.getColumnIndex("ShowSubCount")),
                "",
                cur.getInt(cur.getColumnIndex("HasIntro")),
                cur.getString(cur.getColumnIndex("IntroText")),
                cur.getInt(cur.getColumnIndex("SubscriberAuthorType")),
                cur.getInt(cur.getColumnIndex("IsKastShareable")),
                cur.getInt(cur.getColumnIndex("ChannelType")),
                cur.getInt(cur.getColumnIndex("MandatorySubType")),
                cur.getInt(cur.getColumnIndex("HasSubscriptionFilter")),
                cur.getString(cur.getColumnIndex("SubscriptionFilterName")),
                cur.getInt(cur.getColumnIndex("isEmailReq"))==1
                );
    }

    /**
     * Fields are assigned before the task is created because the new task copies the channels
     * reference at construction and reads context, categoryId and subscriptionFilter when it runs.
     */
    public void startLoad(int categoryId,View progressView,Context context,ChannelListCallback listener, int subscriptionFilter) {
        channels = new ArrayList<ChannelInfo2>();
        this.context = context;
        this.categoryId = categoryId;
        this.progressView = progressView;
        this.listener = listener;
        this.subscriptionFilter = subscriptionFilter;
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so an earlier load that
        // has not yet finished does not reach the listener.
        if(task!=null) {
            task.cancel(true);
        }
        task = null;
        // From API 11 a plain execute runs tasks one after another on a serial executor; the
        // thread pool lets a new load start while a cancelled one is still finishing its query.
        if(Build.VERSION.SDK_INT>=11) {
            task = new LoadChannelsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task = new LoadChannelsTask().execute();
        }
    }


    class LoadChannelsTask extends AsyncTask<Void, Void, Boolean> {
        /** This load's own list: a later startLoad gives the loader a new one while this task may still run. */
        final ArrayList<ChannelInfo2> channels = ChannelListLoader.this.channels;

        @Override
        protected Boolean doInBackground(Void... params) {
            return runInBackground(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            publishResults(result);
        }


        @Override
        protected void onProgressUpdate(Void... values) {
            handleProgress(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // a task replaced by a later startLoad leaves the progress view to the new one
            if(task == this) {
                progressView.setVisibility(View.GONE);
            }
        }

        protected void handleProgress(Void... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Runs whether or not rows were found: when loadChannels returned false the list is empty
         * and the listener receives an empty group list.
         */
        protected void publishResults(Boolean result) {
            super.onPostExecute(result);
            progressView.setVisibility(View.GONE);
            listener.showSingleTabResults(groupChannels(channels));
        }

        protected Boolean runInBackground(Void... params) {
            return loadChannels();
        }

        /**
         * Fills this task's list from the cursor and reports whether any row was read; a null or
         * empty cursor gives false and leaves the list empty. The cursor is closed on both
         * branches.
         */
        public boolean loadChannels() {
            ConfigLoader config= new ConfigLoader(context);
            Cursor cur = config.getLocalChannelPage(categoryId,subscriptionFilter);
            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();
                // moveToFirst is safe because the count check above guarantees at least one row;
                // the do-while reads that row before testing isAfterLast.
                do {
                    channels.add(toChannel(cur));
                    cur.moveToNext();
                } while (!cur.isAfterLast());
                cur.close();
                return true;
            } else {
                if (cur != null) {
                    cur.close();
                }
                return false;
            }
        }

    }
}
