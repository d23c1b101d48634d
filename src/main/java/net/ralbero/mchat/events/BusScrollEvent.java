package net.ralbero.mchat.events;

/**
 * Event that tells a conversation whether it should scroll automatically.
 */
public class BusScrollEvent {

    /**
     * Tells the named conversation whether it should follow new messages.
     */
    public BusScrollEvent(String conversationName, boolean doAutoScroll) {
        this.conversationName = conversationName;
        this.autoScroll = doAutoScroll;
    }

    /** determine whether we must autoscroll */
    private final boolean autoScroll;

    /**
     * @see BusScrollEvent#autoScroll
     */
    public boolean isAutoScroll() {
        return autoScroll;
    }

    public String getConversationName() {
        return conversationName;
    }

    private final String conversationName;
}
