package org.pircbotx.hooks.events;

import org.pircbotx.Channel;

/**
 * The network's POSITION_MESSAGE CTCP request. PircBotX 2.1 hands it to listeners as an UnknownEvent;
 * MessageListener.onUnknown builds this from that line.
 */
public class PositionMessageEvent {

    private final Channel channel;
    private final String nick;
    private final String message;
    private final long timestamp;

    public PositionMessageEvent(Channel channel, String nick, String message, long timestamp) {
        this.channel = channel;
        this.nick = nick;
        this.message = message;
        this.timestamp = timestamp;
    }


    /** The channel the request was sent to, or null for a private one. */
    public Channel getChannel() {
        return channel;
    }


    /** The sender's nick. */
    public String getNick() {
        return nick;
    }


    /** The text after the request's type. */
    public String getMessage() {
        return message;
    }


    public long getTimestamp() {
        return timestamp;
    }
}
