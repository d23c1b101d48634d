/*
 * Records a kick as a KICK info line in the channel, then removes the kicked nick from that
 * channel's user list. The info line is added first, and the user list changes only if the channel
 * conversation exists.
 */
package net.ralbero.mchat.irc.events;

import net.ralbero.mchat.R;
import net.ralbero.mchat.irc.Channel;
import net.ralbero.mchat.irc.Conversation;
import net.ralbero.mchat.irc.ConversationArchive;
import net.ralbero.mchat.irc.events.interfaces.IQueueableEvent;
import net.ralbero.mchat.irc.message.Message;
import net.ralbero.mchat.mChatApplication;

public class BusKickEvent implements IQueueableEvent {

    private final String channel;
    private final String kicker;
    private final String kickedNick;
    private final String reason;

    private final long timestamp;

    public BusKickEvent(String channel, String kicker, String kickedNick, String reason, long timestamp) {
        this.channel = channel;
        this.kicker = kicker;
        this.kickedNick = kickedNick;
        this.reason = reason;
        this.timestamp = timestamp;
    }


    @Override
    public void dispatch() {
        // Reads "<kicked> <localized text> <kicker>". The stored reason is not part of this line.
        ConversationArchive.getInstance().addInfoMessage("INFO", getChannel(), getKickedNick() + " " + mChatApplication.getStringOrEmpty(R.string.was_kicked_by) + " " + getKicker(), getTimestamp(), Message.TYPE_MESSAGE.KICK);

        // A null lookup result passes the cast and is skipped below. A conversation of a type
        // other than Channel would raise ClassCastException here.
        Conversation conv = (Channel) ConversationArchive.getInstance().findConversation(getChannel());
        if(conv != null) {
            conv.removeUser(getKickedNick());
        }
    }

    public String getChannel() {
        return channel;
    }


    public String getKickedNick() {
        return kickedNick;
    }


    public String getKicker() {
        return kicker;
    }


    public long getTimestamp() {
        return timestamp;
    }
}
