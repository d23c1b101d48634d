package org.pircbotx.hooks.events;

import org.pircbotx.Channel;

/** The network's VIDEO_MESSAGE CTCP request, built by MessageListener.onUnknown. */
public class VideoMessageEvent extends MediaMessageEvent {

    /**
     * Adds nothing to the base; the subclass type alone marks a video request.
     */
    public VideoMessageEvent(Channel channel, String nick, String message, long timestamp) {
        super(channel, nick, message, timestamp);
    }
}
