package com.telbeto.limekast.callbacks;

import com.telbeto.limekast.models.ChannelInfo2;

import java.util.ArrayList;

/**
 * Receives one page of channel search results; the list is null when the search failed.
 */
public interface ChannelsCallback {
    void showSearchResults(ArrayList<ChannelInfo2> items);
}
