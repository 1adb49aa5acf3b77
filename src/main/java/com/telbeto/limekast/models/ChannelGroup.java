package com.telbeto.limekast.models;

/**
 * Up to three channels shown side by side in one row of the grouped channel list.
 */
public class ChannelGroup {
    public ChannelInfo2 first;
    public ChannelInfo2 second;
    public ChannelInfo2 third;

    public ChannelGroup(ChannelInfo2 first, ChannelInfo2 second, ChannelInfo2 third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
