package net.ralbero.mchat.events;

/**
 * Event that signals an unread message in a conversation.
 */
public class BusUnreadMessage {

    private final String conversation;

    /**
     * Names the conversation that holds the unread message.
     */
    public BusUnreadMessage(String conversation) {
        this.conversation = conversation;
    }

    public String getConversation() {
        return conversation;
    }
}
