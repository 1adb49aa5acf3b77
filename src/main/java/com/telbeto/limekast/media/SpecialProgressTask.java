package com.telbeto.limekast.media;

import android.view.View;

import com.telbeto.limekast.activities.SearchActivity;
import com.telbeto.limekast.callbacks.ChannelsCallback;
import com.telbeto.limekast.models.ChannelInfo2;

import java.util.ArrayList;

/**
 * Loads the channels of the search screen's category tabs from the server: one page of the
 * category is searched with ChannelSearcher, split by channel type and grouped in threes with
 * ChannelListLoader's grouping, then handed to the screen's showCategoryResults.
 */
public class SpecialProgressTask {

    private ChannelSearcher searcher = null;
    private boolean cancelled = false;

    /**
     * Starts loading page `page` of category `categoryId`. A channelType of 0 fills every tab;
     * another value keeps only the channels of that type. The progress view shows while loading.
     */
    public void start(int page, final int channelType, View progress, final SearchActivity listener, int categoryId) {
        cancelled = false;
        searcher = new ChannelSearcher();
        searcher.start(page, progress, "", categoryId, new ChannelsCallback() {
            @Override
            public void showSearchResults(ArrayList<ChannelInfo2> items) {
                if (!cancelled) {
                    deliver(items, channelType, listener);
                }
            }
        }, null);
    }

    /**
     * Stops the load; its results, if any still arrive, are dropped.
     */
    public void cancel() {
        cancelled = true;
        if (searcher != null && searcher.task != null) {
            searcher.task.cancel(true);
        }
    }

    /**
     * One list per tab: types 2, 5, 3 and 4 have their own, every other type goes to the first.
     * A failed search (null) gives empty tabs.
     */
    void deliver(ArrayList<ChannelInfo2> items, int channelType, SearchActivity listener) {
        ArrayList<ChannelInfo2> type1 = new ArrayList<>();
        ArrayList<ChannelInfo2> type2 = new ArrayList<>();
        ArrayList<ChannelInfo2> type3 = new ArrayList<>();
        ArrayList<ChannelInfo2> type4 = new ArrayList<>();
        ArrayList<ChannelInfo2> type5 = new ArrayList<>();
        if (items != null) {
            for (ChannelInfo2 channel : items) {
                if (channelType != 0 && channel.channelType != channelType) {
                    continue;
                }
                switch (channel.channelType) {
                    case 2:
                        type2.add(channel);
                        break;
                    case 3:
                        type3.add(channel);
                        break;
                    case 4:
                        type4.add(channel);
                        break;
                    case 5:
                        type5.add(channel);
                        break;
                    default:
                        type1.add(channel);
                        break;
                }
            }
        }

        ChannelListLoader grouping = new ChannelListLoader();
        listener.showCategoryResults(grouping.groupChannels(type1), grouping.groupChannels(type2), grouping.groupChannels(type5),
                grouping.groupChannels(type3), grouping.groupChannels(type4));
    }
}
