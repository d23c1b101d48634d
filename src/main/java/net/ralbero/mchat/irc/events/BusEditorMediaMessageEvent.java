package net.ralbero.mchat.irc.events;

import net.ralbero.mchat.irc.message.Message;

/**
 * Carries a media message together with its conversation and the URL of its upload.
 */
public class BusEditorMediaMessageEvent {


    private Message message;
    private String conversation;
    private String url;

    public BusEditorMediaMessageEvent(Message message, String conversation, String url) {
        this.message = message;
        this.conversation = conversation;
        this.url = url;
    }


    public Message getMessage() {
        return message;
    }

    public String getUrl() {
        return url;
    }

    public String getConversation() {
        return conversation;
    }
}
