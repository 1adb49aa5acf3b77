package com.telbeto.limekast.models;

/**
 * A channel the user may compose a kast in, as listed by NewKastListActivity.
 */
public class ComposeItem {
    public String channelName;
    public String logoUrl;
    public String channelHandle;
    public long serverChannelId;
    public String channelCategory;
    public int authorType;
    public int subscriberAuthType;
    public long channelId;
    public int channelType;
    /** Row id in the adapter; the local channel id. */
    public long id;

    public ComposeItem(String channelName, String logo, String handle, long serverChannelId, String category,
                       int authorType, int subscriberAuthType, long localId, int channelType) {
        this.channelName = channelName;
        this.logoUrl = logo == null ? "" : logo;
        this.channelHandle = handle;
        this.serverChannelId = serverChannelId;
        this.channelCategory = category;
        this.authorType = authorType;
        this.subscriberAuthType = subscriberAuthType;
        this.channelId = localId;
        this.id = localId;
        this.channelType = channelType;
    }
}
