package org.pircbotx.hooks.events;

import org.pircbotx.Channel;

/** The network's POSITION_MESSAGE CTCP request, built by MessageListener.onUnknown. */
public class PositionMessageEvent extends MediaMessageEvent {

    /**
     * Adds nothing to the base; the subclass type alone marks a position request.
     */
    public PositionMessageEvent(Channel channel, String nick, String message, long timestamp) {
        super(channel, nick, message, timestamp);
    }
}
