package com.telbeto.limekast.models;

/**
 * A share target: a channel to kast into, or a kast, channel or one-to-one chat thread.
 */
public class ChannelItem {

    /**
     * What the entry stands for.
     */
    public enum Kind { Kast, ChannelChat, KastChat, OnetoOneChat }

    public long serverChannelId;
    public long channelId;
    public String title;
    public String handle;
    public String imageUrl;
    public Kind kind = Kind.Kast;
    public String category;
    public int authorType;
    public int subscriberAuthorType;
    public int channelType;
    public long threadId;
    public long kastId;
    public int threadType;
    public int urlPath;
    public String mediaPath;
}
