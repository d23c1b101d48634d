package net.ralbero.mchat.irc.events;

import net.ralbero.mchat.irc.message.Message;

/**
 * Plain holder for a CTCP media message's sender, target, URL, type and timestamp. It does no
 * filtering.
 */
public class BusCTCPMediaMessage {
    private String sender;
    private String target;
    private String mediaUrl;
    private Message.TYPE_MESSAGE type;
    private long timestamp;


    public BusCTCPMediaMessage(String sender, String target, String mediaUrl, Message.TYPE_MESSAGE type, long timestamp) {
        this.sender = sender;
        this.target = target;
        this.mediaUrl = mediaUrl;
        this.type = type;
        this.timestamp = timestamp;
    }


    public String getMediaUrl() {
        return mediaUrl;
    }


    public String getTarget() {
        return target;
    }


    public String getSender() {
        return sender;
    }


    public long getTimestamp() {
        return timestamp;
    }


    public Message.TYPE_MESSAGE getType() {
        return type;
    }

}
