package com.telbeto.limekast.models;

/**
 * A media file of a kast as handed to the thumbnail player and the gallery.
 */
public class MediaItem {

    /**
     * Where the item comes from.
     */
    public enum MediaItemType { KAST_MEDIA }

    /** The local kast id. */
    public int id;
    public int urlType;
    public String url;
    public int urlPath;
    public int mediaSize;
    public int downloadStatus;
    public String mediaPath;
    public String previewPath;
    public long duration;
    public String title;
    public String channelName;
    public long channelServerId;
    public long kastServerId;
    public MediaItemType itemType;
    public boolean shareable;
    /** Selected in the gallery. */
    public boolean selected;
}
