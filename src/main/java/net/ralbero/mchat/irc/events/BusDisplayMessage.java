package net.ralbero.mchat.irc.events;

/**
 * A display event: a line stored in its conversation (BusChannelMessage, BusPrivateMessage,
 * BusInfoMessage), which the screen refreshes its page on.
 */
public abstract class BusDisplayMessage {

    private final String conversation;
    private final String sender;
    private final String text;
    private final long timestamp;

    protected BusDisplayMessage(String conversation, String sender, String text, long timestamp) {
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
