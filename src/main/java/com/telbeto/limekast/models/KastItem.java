package com.telbeto.limekast.models;

/**
 * One page of the kast pager, built from a kast row; the pager reads the id, category and channel
 * name, the fragments load the rest themselves. The display fields choose the page layout:
 * KastPagerAdapter shows a coloured page for a flagged entry of a type-7 channel in directory
 * mode 0 or 1, and only directory entries (ChannelInfo) are flagged.
 */
public class KastItem {
    /** The local kast row id. */
    public long kastId;
    public String title;
    public String channelName;
    public int kastCategory;
    /** The server id of the survey the kast carries; 0 for other kasts. */
    public long surveyId;

    public int displayFlag;
    /** The channel type. */
    public int displayType;
    /** The channel's directory type. */
    public int displayMode;

    public KastItem(long id, String receivedOn, int isRead, int isMarkedRead, int isBookmarked, int hasNewUpdate,
                    long channelId, long kastServerId, String channelName, int kastCategory, int isDeleted,
                    String channelHandle, int isKastShareable, long channelServerId, int kastChatType,
                    int kastChatStatus, int kastChatUserStatus, int chatUnreadCount, String title,
                    long lastChatThreadId, String chatMobileNumber, int channelType, int channelDirectoryType,
                    int urlPath, int authorType) {
        this.kastId = id;
        this.title = title;
        this.channelName = channelName;
        this.kastCategory = kastCategory;
        this.displayFlag = 0;
        this.displayType = channelType;
        this.displayMode = channelDirectoryType;
    }
}
