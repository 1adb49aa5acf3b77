package com.telbeto.limekast.models;

import java.io.Serializable;

/**
 * A form that a channel offers for new kasts: its server id, its title and its HTML source.
 */
public class ChannelForm implements Serializable {
    public long id;
    public String title;
    public String source;
}
