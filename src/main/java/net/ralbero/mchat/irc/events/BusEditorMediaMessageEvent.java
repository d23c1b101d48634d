package net.ralbero.mchat.irc.events;

import net.ralbero.mchat.irc.message.Message;

/**
 * Carries a message together with the text and URL of its media.
 */
public class BusEditorMediaMessageEvent {


    private Message message;
    private String text;
    private String url;

    public BusEditorMediaMessageEvent(Message message, String text, String url) {
        this.message = message;
        this.text = text;
        this.url = url;
    }


    public Message getMessage() {
        return message;
    }

    public String getUrl() {
        return url;
    }

    public String getText() {
        return text;
    }
}
