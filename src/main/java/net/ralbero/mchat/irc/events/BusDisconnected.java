/*
 * Writes a "disconnected" INFO line into the main channel, with the disconnect exception's message
 * appended when one exists. The timestamp is taken from the wrapped pircbotx DisconnectEvent, not
 * from the time of dispatch.
 */
package net.ralbero.mchat.irc.events;

import net.ralbero.mchat.R;
import net.ralbero.mchat.irc.Client;
import net.ralbero.mchat.irc.ConversationArchive;
import net.ralbero.mchat.irc.events.interfaces.IQueueableEvent;
import net.ralbero.mchat.irc.message.Message;
import net.ralbero.mchat.mChatApplication;

import org.pircbotx.hooks.events.DisconnectEvent;

public class BusDisconnected implements IQueueableEvent {

    private DisconnectEvent disconnectEvent;

    public BusDisconnected(DisconnectEvent disconnectEvent) {
        this.disconnectEvent = disconnectEvent;
    }


    @Override
    public void dispatch() {
        String mainChannel = Client.getInstance().getMainChannel();

        String reason = "";

        // The reason stays "" when there is no exception at all.
        if(getEvent().getDisconnectException() != null) {
            reason = getEvent().getDisconnectException().getMessage();
        }

        // Also covers an exception whose getMessage returns null, so both cases fall into the
        // plain notice branch below.
        if(reason == null) {
            reason = "";
        }

        long ts = getEvent().getTimestamp();

        // An empty reason yields the localized text alone; otherwise a single space and the reason
        // follow it.
        if(reason.isEmpty() == true) {
            ConversationArchive.getInstance().addInfoMessage("INFO", mainChannel, mChatApplication.getStringOrEmpty(R.string.disconnected_from_server), ts, Message.TYPE_MESSAGE.INFO);
        }
        else {
            ConversationArchive.getInstance().addInfoMessage("INFO", mainChannel, mChatApplication.getStringOrEmpty(R.string.disconnected_from_server) + " " + reason, ts, Message.TYPE_MESSAGE.INFO);
        }
    }


    public DisconnectEvent getEvent() {
        return disconnectEvent;
    }
}
