package net.ralbero.mchat.irc.events;

/**
 * Display event for an info line, posted once the line is stored in its conversation.
 */
public class BusInfoMessage {

    private final String conversation;
    private final String sender;
    private final String text;
    private final long timestamp;

    public BusInfoMessage(String conversation, String sender, String text, long timestamp) {
        this.conversation = conversation;
        this.sender = sender;
        this.text = text;
        this.timestamp = timestamp;
    }


    public String getConversation() {
        return conversation;
    }


    public String getSender() {
        return sender;
    }


    public String getText() {
        return text;
    }


    public long getTimestamp() {
        return timestamp;
    }
}
