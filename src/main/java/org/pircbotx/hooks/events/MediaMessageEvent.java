package org.pircbotx.hooks.events;

import org.pircbotx.Channel;

/**
 * One of the network's media CTCP requests (IMAGE_MESSAGE, VIDEO_MESSAGE, VOICE_MESSAGE,
 * POSITION_MESSAGE). PircBotX 2.1 hands them to listeners as an UnknownEvent;
 * MessageListener.onUnknown builds the matching subclass from that line.
 */
public abstract class MediaMessageEvent {

    private final Channel channel;
    private final String nick;
    private final String message;
    private final long timestamp;

    /**
     * Protected, so each instance is one of the typed request subclasses. Values are stored as
     * given, with no null checks; a null channel means the request was private.
     */
    protected MediaMessageEvent(Channel channel, String nick, String message, long timestamp) {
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


    /**
     * Returned exactly as passed to the constructor; its unit is whatever the caller supplied.
     */
    public long getTimestamp() {
        return timestamp;
    }
}
