package com.telbeto.limekast.callbacks;

import com.telbeto.limekast.models.ChannelGroup;

import java.util.ArrayList;

/**
 * Receives the channels of the search screen's category tabs, one grouped list per channel type
 * in tab order: type 1 (and any type without a tab of its own), 2, 5, 3 and 4.
 */
public interface SearchCallback {
    void showCategoryResults(ArrayList<ChannelGroup> items, ArrayList<ChannelGroup> items2, ArrayList<ChannelGroup> items5,
                             ArrayList<ChannelGroup> items3, ArrayList<ChannelGroup> items4);
}
