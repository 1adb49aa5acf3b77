package com.telbeto.limekast.models;

/**
 * An entry of the application's in-memory transfer list: the id of a running upload or download,
 * its kind, and the object that performs it (so that it can be cancelled).
 */
public class ChannelEntry {
    public String id;
    public int type;
    public Object content;

    public ChannelEntry(String id, int type, Object content) {
        this.id = id;
        this.type = type;
        this.content = content;
    }
}
