/*
 * Handles a user joining a channel. When the joiner is the current nick, the channel is opened in
 * ConversationArchive. A JOIN info line is then added unless the show-join preference is off.
 */
package net.ralbero.mchat.irc.events;

import net.ralbero.mchat.PreferenceArchive;
import net.ralbero.mchat.R;
import net.ralbero.mchat.irc.Client;
import net.ralbero.mchat.irc.ConversationArchive;
import net.ralbero.mchat.irc.events.interfaces.IQueueableEvent;
import net.ralbero.mchat.irc.message.Message;
import net.ralbero.mchat.mChatApplication;

public class BusJoinEvent implements IQueueableEvent {

    private final String nick;
    private final String channel;
    private final long timestamp;

    public BusJoinEvent(String channel, String nick, long timestamp) {
        this.nick = nick;
        this.channel = channel;
        this.timestamp = timestamp;
    }


    @Override
    public void dispatch() {
        String msg = getNick() + " " + mChatApplication.getStringOrEmpty(R.string.has_joined_the_channel);

        // Placed before the preference check so the user's own join always registers the channel,
        // even when join notices are hidden.
        if(getNick().equals(Client.getInstance().getCurrentNick())) {
            ConversationArchive.getInstance().joinChannel(getChannel());
        }

        if(PreferenceArchive.getInstance().isShowJoin(mChatApplication.getAppContext()) == false) {
            return;
        }

        // The joining nick is used as the author, unlike most info lines, which use "INFO".
        ConversationArchive.getInstance().addInfoMessage(getNick(), getChannel(), msg, getTimestamp(), Message.TYPE_MESSAGE.JOIN);
    }


    public String getChannel() {
        return channel;
    }


    public String getNick() {
        return nick;
    }


    public long getTimestamp() {
        return timestamp;
    }
}
