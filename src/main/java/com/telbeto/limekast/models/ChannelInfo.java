package com.telbeto.limekast.models;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An entry of a directory (contact) channel: a kast whose description holds form field values as
 * XML elements. The list shows its title on a coloured tile, its summary fields, and sorts by its
 * field values.
 */
public class ChannelInfo extends KastItem {

    /** Tile colours; an entry's colour is picked from its title so that it stays the same. */
    private static final int[] TILE_COLORS = {
            0xFFE57373, 0xFFF06292, 0xFFBA68C8, 0xFF7986CB, 0xFF4FC3F7,
            0xFF4DB6AC, 0xFF81C784, 0xFFFFB74D, 0xFFA1887F, 0xFF90A4AE };

    /** A leaf element of the description, e.g. {@code <city>Paris</city>}. */
    private static final Pattern FIELD = Pattern.compile("<([A-Za-z_][\\w.-]*)>([^<]*)</\\1>");

    /** The local kast row id. */
    public long id;
    /** The list row id (the local kast row id). */
    public long itemId;
    /** Media kind of the attachment: 1 image, 2 video, 3 audio, 4 pdf, 7 doc, 8 excel, 9 ppt. */
    public int type;
    /** URL type; 2 = media held on the server. */
    public int kind;
    public String url;
    /** Local media path; empty while the media is not on the device. */
    public String mediaPath;
    /** The local channel id, which names the channel's media folder. */
    public long channelId;
    /** Every field value of the entry, by field name (the sort keys). */
    public Map<String, String> keyValues;
    /** The values of the channel's summary fields, by field name. */
    public Map<String, String> summaries;
    /** Extra line of the list row: the contact's chat mobile number. */
    public CharSequence extraText;
    public int color;
    public int iconColor;

    public ChannelInfo(String title, long kastServerId, long id, int urlPath, int urlType, String url,
                       String mediaPath, int isMediaDownloading, String description, String[] summaryFields,
                       Map<String, String> keyValues, int isRead, int isMarkedRead, int isBookmarked,
                       int hasNewUpdate, long channelId, String channelName, int kastCategory, int isDeleted,
                       String channelHandle, int isKastShareable, long channelServerId, int kastChatType,
                       int kastChatStatus, int kastChatUserStatus, int chatUnreadCount, long lastChatThreadId,
                       String chatMobileNumber, int channelType, String receivedOn, int channelDirectoryType,
                       int authorType) {
        super(id, receivedOn, isRead, isMarkedRead, isBookmarked, hasNewUpdate, channelId, kastServerId,
                channelName, kastCategory, isDeleted, channelHandle, isKastShareable, channelServerId,
                kastChatType, kastChatStatus, kastChatUserStatus, chatUnreadCount, title, lastChatThreadId,
                chatMobileNumber, channelType, channelDirectoryType, urlPath, authorType);
        this.id = id;
        this.itemId = id;
        this.type = urlPath;
        this.kind = urlType;
        this.url = url == null ? "" : url;
        this.mediaPath = mediaPath == null ? "" : mediaPath;
        this.channelId = channelId;
        this.keyValues = keyValues != null ? keyValues : parseFields(description);
        this.summaries = new HashMap<>();
        if (summaryFields != null) {
            for (String field : summaryFields) {
                if (this.keyValues.containsKey(field)) {
                    this.summaries.put(field, this.keyValues.get(field));
                }
            }
        }
        this.extraText = chatMobileNumber == null ? "" : chatMobileNumber;
        this.color = TILE_COLORS[Math.abs(title.hashCode() % TILE_COLORS.length)];
        this.iconColor = this.color;
        this.displayFlag = 1;
    }

    /**
     * Reads the leaf elements of the description into a map of field name to value.
     */
    static Map<String, String> parseFields(String description) {
        Map<String, String> fields = new HashMap<>();
        if (description != null) {
            Matcher matcher = FIELD.matcher(description);
            while (matcher.find()) {
                fields.put(matcher.group(1), matcher.group(2).trim());
            }
        }
        return fields;
    }
}
