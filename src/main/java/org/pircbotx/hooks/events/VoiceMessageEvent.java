package org.pircbotx.hooks.events;

import org.pircbotx.Channel;

/** The network's VOICE_MESSAGE CTCP request, built by MessageListener.onUnknown. */
public class VoiceMessageEvent extends MediaMessageEvent {

    /**
     * Adds nothing to the base; the subclass type alone marks a voice request.
     */
    public VoiceMessageEvent(Channel channel, String nick, String message, long timestamp) {
        super(channel, nick, message, timestamp);
    }
}
