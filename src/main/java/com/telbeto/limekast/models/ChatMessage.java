package com.telbeto.limekast.models;

/**
 * One message of a chat thread, as the chat screen shows it and the chat media code uploads or
 * downloads its file.
 */
public class ChatMessage {
    /** Local message row id. */
    public long id;
    /** Local chat thread id. */
    public long chatId;
    /** Unique id of the message shared with the server (cmuid). */
    public String uniqueId;
    public String senderId;
    /** 1 when this device sent the message, 0 when received. */
    public int outgoing;
    public String creatorName;
    public String phoneNumber;
    /** 1 shows the sender's number unmasked. */
    public int showNumber;
    public String photoUrl;
    public int userType;
    /** 0 pending, 1 sent, 2 delivered, 3 failed, 4 read. */
    public int deliveryStatus;
    public int readState;
    /** The server's date string of the message. */
    public String timestamp;
    /** 0 a user message; 1-3 system notices. */
    public int systemType;
    public String text;
    /** 0 text, 1 image, 2 video, 3 audio, 4 document. */
    public int mediaType;
    public String fileName;
    public long fileSize;
    public String url;
    /** 1 downloading, 2 on the device, 3 failed. */
    public int downloadStatus;
    /** 0 not uploaded, 2 uploaded, 3 failed. */
    public int uploadStatus;
    /** 1 preview downloading, 2 preview present. */
    public int previewStatus;
}
