package net.ralbero.mchat.irc.events;

/**
 * Asks the Client to join a channel; the message is the channel key.
 */
public class BusJoinChannelEvent {

    private String channel;
    private String message;

    public BusJoinChannelEvent(String channel, String message) {
        this.channel = channel;
        this.message = message;
    }


    public String getChannel() {
        return channel;
    }


    public String getMessage() {
        return message;
    }
}
