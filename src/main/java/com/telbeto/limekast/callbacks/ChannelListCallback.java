package com.telbeto.limekast.callbacks;

import com.telbeto.limekast.models.ChannelGroup;

import java.util.ArrayList;

/**
 * Receives the channels of the local database grouped in threes, for the single search tab.
 */
public interface ChannelListCallback {
    void showSingleTabResults(ArrayList<ChannelGroup> groups);
}
