package com.telbeto.limekast.data;

import com.telbeto.limekast.models.ChannelInfo;

import java.util.ArrayList;

/**
 * The directory entries on screen, shared between the list (FileListAdapter, which filters and
 * sorts it) and the pager that opens an entry (KastPagerAdapter).
 */
public class ChannelRegistry {
    public static ArrayList<ChannelInfo> channels;
}
