package net.ralbero.mchat.irc.events;

/**
 * Display event for a channel line, posted once the line is stored in its conversation.
 */
public class BusChannelMessage extends BusDisplayMessage {

    public BusChannelMessage(String conversation, String sender, String text, long timestamp) {
        super(conversation, sender, text, timestamp);
    }
}
