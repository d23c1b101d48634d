/*
 * Holds one channel name, set once in the constructor.
 */
package net.ralbero.mchat.irc.events;

public class BusJoined {

    private String channel;

    public BusJoined(String channel) {
        this.channel = channel;
    }


    public String getChannel() {
        return channel;
    }
}
