package net.ralbero.mchat.irc.events;

import net.ralbero.mchat.irc.message.Message;

/**
 * Holder for a position message. Latitude and longitude are stored, but this class offers no
 * getters for them.
 */
public class BusCTCPPositionMessage {
    private String sender;
    private String target;
    private String content;
    private Message.TYPE_MESSAGE type;
    private long timestamp;

    private double latitude;
    private double longitude;


    public BusCTCPPositionMessage(String sender, String target, String content, double latitude, double longitude, Message.TYPE_MESSAGE type, long timestamp) {
        this.sender = sender;
        this.target = target;
        this.content = content;
        this.type = type;
        this.timestamp = timestamp;

        this.latitude = latitude;
        this.longitude = longitude;
    }


    public String getContent() {
        return content;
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
