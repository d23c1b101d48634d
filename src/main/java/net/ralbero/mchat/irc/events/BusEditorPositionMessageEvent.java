package net.ralbero.mchat.irc.events;

import net.ralbero.mchat.irc.message.Message;

/**
 * Carries the position message the user sends together with its target conversation.
 */
public class BusEditorPositionMessageEvent {


    private Message message;
    private String target;

    public BusEditorPositionMessageEvent(Message message, String target) {
        this.message = message;
        this.target = target;
    }


    public Message getMessage() {
        return message;
    }


    public String getTarget() {
        return target;
    }
}
