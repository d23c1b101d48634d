package net.ralbero.mchat.irc.events;

/**
 * Asks the Client to join a channel with the channel key.
 */
public class BusJoinChannelEvent {

    private String channel;
    private String key;

    public BusJoinChannelEvent(String channel, String key) {
        this.channel = channel;
        this.key = key;
    }


    public String getChannel() {
        return channel;
    }


    public String getKey() {
        return key;
    }
}
