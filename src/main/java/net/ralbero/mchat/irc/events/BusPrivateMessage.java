package net.ralbero.mchat.irc.events;

/**
 * Display event for a query line, posted once the line is stored in its conversation.
 */
public class BusPrivateMessage extends BusDisplayMessage {

    public BusPrivateMessage(String conversation, String sender, String text, long timestamp) {
        super(conversation, sender, text, timestamp);
    }
}
