/*
 * Pairs a Message with an action string, both set once in the constructor. This class does not
 * interpret the action.
 */
package net.ralbero.mchat.irc.events;

import net.ralbero.mchat.irc.message.Message;

public class BusEditorActionEvent {


    private Message message;
    private String action;

    public BusEditorActionEvent(Message message, String action) {
        this.message = message;
        this.action = action;
    }


    public Message getMessage() {
        return message;
    }


    public String getAction() {
        return action;
    }
}
