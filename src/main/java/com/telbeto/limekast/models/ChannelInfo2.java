package com.telbeto.limekast.models;

import java.io.Serializable;

/**
 * A channel found by the channel search (online, local database or XMPP), with what the
 * subscribe screen needs to know about it.
 */
public class ChannelInfo2 implements Serializable {
    public String channelName;
    public String description;
    /** 1 when the device is subscribed. */
    public int subscribed;
    public String logoUrl;
    public String channelHandle;
    public int subscriberCount;
    public long serverChannelId;
    /** 1 when the channel requires a verified mobile number. */
    public int hasMvr;
    /** 1 when subscriptions need the owner's approval. */
    public int requiresApproval;
    public String pwd;
    public int authorType;
    public int totalRecords;
    public String category;
    public int hasPassword;
    public String categoryIcon;
    /** 1 when the channel requires the subscriber's location. */
    public int hasLocation;
    /** 1 when the subscriber count may be shown. */
    public int accessRight;
    /** Code appended to the deep link base when the channel is shared. */
    public String deepLinkCode;
    public int hasIntro;
    public String introText;
    public int subscriberAuthorType;
    public int kastShareable;
    public int channelType;
    public int mandType;
    public int hasGroups;
    public String groupAlias;
    public boolean isEmailReq;
    /** Set on the last entry of a short result page, so that no further page is requested. */
    public boolean isLastPage;

    public ChannelInfo2(String channelName, String description, int subscribed, String logoUrl, String channelHandle,
                        int subscriberCount, long serverChannelId, int hasMvr, int requiresApproval, String pwd,
                        int authorType, int totalRecords, String category, int hasPassword, String categoryIcon,
                        int hasLocation, int accessRight, String deepLinkCode, int hasIntro, String introText,
                        int subscriberAuthorType, int kastShareable, int channelType, int mandType, int hasGroups,
                        String groupAlias, boolean isEmailReq) {
        this.channelName = channelName;
        this.description = description;
        this.subscribed = subscribed;
        this.logoUrl = logoUrl;
        this.channelHandle = channelHandle;
        this.subscriberCount = subscriberCount;
        this.serverChannelId = serverChannelId;
        this.hasMvr = hasMvr;
        this.requiresApproval = requiresApproval;
        this.pwd = pwd;
        this.authorType = authorType;
        this.totalRecords = totalRecords;
        this.category = category;
        this.hasPassword = hasPassword;
        this.categoryIcon = categoryIcon;
        this.hasLocation = hasLocation;
        this.accessRight = accessRight;
        this.deepLinkCode = deepLinkCode;
        this.hasIntro = hasIntro;
        this.introText = introText;
        this.subscriberAuthorType = subscriberAuthorType;
        this.kastShareable = kastShareable;
        this.channelType = channelType;
        this.mandType = mandType;
        this.hasGroups = hasGroups;
        this.groupAlias = groupAlias;
        this.isEmailReq = isEmailReq;
    }
}
