package org.pircbotx.hooks.events;

import org.pircbotx.Channel;

/** The network's IMAGE_MESSAGE CTCP request, built by MessageListener.onUnknown. */
public class ImageMessageEvent extends MediaMessageEvent {

    /**
     * Adds nothing to the base; the subclass type alone marks an image request.
     */
    public ImageMessageEvent(Channel channel, String nick, String message, long timestamp) {
        super(channel, nick, message, timestamp);
    }
}
