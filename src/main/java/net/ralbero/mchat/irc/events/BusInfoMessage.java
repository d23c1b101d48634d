package net.ralbero.mchat.irc.events;

/**
 * Display event for an info line, posted once the line is stored in its conversation.
 */
public class BusInfoMessage extends BusDisplayMessage {

    public BusInfoMessage(String conversation, String sender, String text, long timestamp) {
        super(conversation, sender, text, timestamp);
    }
}
