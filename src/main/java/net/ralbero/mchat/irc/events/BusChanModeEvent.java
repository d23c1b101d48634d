/*
 * Reports a channel mode change as a CMODE info line in that channel, authored as "INFO". The
 * show-chanmode preference is read at dispatch time; when it is off, nothing is stored.
 */
package net.ralbero.mchat.irc.events;

import net.ralbero.mchat.PreferenceArchive;
import net.ralbero.mchat.R;
import net.ralbero.mchat.irc.ConversationArchive;
import net.ralbero.mchat.irc.events.interfaces.IQueueableEvent;
import net.ralbero.mchat.irc.message.Message;
import net.ralbero.mchat.mChatApplication;

public class BusChanModeEvent implements IQueueableEvent {

    private final String channel;
    private final String modes;
    private final String nick;

    private final long timestamp;

    public BusChanModeEvent(String channel, String nick, String modes, long timestamp) {
        this.channel = channel;
        this.nick = nick;
        this.modes = modes;
        this.timestamp = timestamp;
    }


    @Override
    public void dispatch() {

        if(PreferenceArchive.getInstance().isShowChanMode(mChatApplication.getAppContext()) == false) {
            return;
        }

        // Builds "<nick> <localized text> <modes>". For example, nick "alice" with modes "+nt"
        // gives "alice", the localized phrase, then "+nt", separated by single spaces.
        ConversationArchive.getInstance().addInfoMessage("INFO", getChannel(), getNick() + " " + mChatApplication.getStringOrEmpty(R.string.has_changed_following_cmodes) + " " + getModes(), getTimestamp(), Message.TYPE_MESSAGE.CMODE);
    }


    public String getChannel() {
        return channel;
    }


    public long getTimestamp() {
        return timestamp;
    }


    public String getModes() {
        return modes;
    }


    public String getNick() {
        return nick;
    }
}
