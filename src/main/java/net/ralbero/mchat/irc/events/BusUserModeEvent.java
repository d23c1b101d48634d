package net.ralbero.mchat.irc.events;

import net.ralbero.mchat.PreferenceArchive;
import net.ralbero.mchat.irc.Client;
import net.ralbero.mchat.irc.ConversationArchive;
import net.ralbero.mchat.irc.events.interfaces.IQueueableEvent;
import net.ralbero.mchat.irc.message.Message;
import net.ralbero.mchat.mChatApplication;

/**
 * Queued user mode change. User modes belong to no channel, so the line goes to the main channel.
 */
public class BusUserModeEvent implements IQueueableEvent {

    private final String nick;
    private final String mode;
    private final long timestamp;

    public BusUserModeEvent(String nick, String mode, long timestamp) {
        this.nick = nick;
        this.mode = mode;
        this.timestamp = timestamp;
    }


    @Override
    public void dispatch() {
        if(PreferenceArchive.getInstance().isShowUserMode(mChatApplication.getAppContext()) == false) {
            return;
        }

        ConversationArchive.getInstance().addInfoMessage("INFO", getChannel(), getNick() + " " + getMode(), getTimestamp(), Message.TYPE_MESSAGE.UMODE);
    }


    public String getChannel() {
        return Client.getInstance().getMainChannel();
    }


    public String getNick() {
        return nick;
    }


    public String getMode() {
        return mode;
    }


    public long getTimestamp() {
        return timestamp;
    }
}
