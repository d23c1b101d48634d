/*
 * Reports an ignore-list change for one nick as an INFO line in the main channel. The mode selects
 * which localized phrase follows the nick.
 */
package net.ralbero.mchat.irc.events;

import net.ralbero.mchat.R;
import net.ralbero.mchat.irc.Client;
import net.ralbero.mchat.irc.ConversationArchive;
import net.ralbero.mchat.irc.events.interfaces.IQueueableEvent;
import net.ralbero.mchat.irc.message.Message;
import net.ralbero.mchat.mChatApplication;

public class BusIgnoreEvent implements IQueueableEvent {

    public enum MODE {
        ADDED,
        REMOVED
    };

    private final String nick;
    private final MODE mode;

    private final long timestamp;

    public BusIgnoreEvent(String nick, MODE mode, long timestamp) {
        this.nick = nick;
        this.mode = mode;
        this.timestamp = timestamp;
    }


    @Override
    public void dispatch() {

        String nick = this.getNick();
        MODE mode = this.getMode();
        long timestamp = this.getTimestamp();

        String msg = "";

        // Only ADDED picks the "added" phrase. REMOVED, and also a null mode, fall to the else
        // branch. For example, "bob" with ADDED gives "bob" followed by the added text.
        if(mode == MODE.ADDED) {
            msg = nick + " " + mChatApplication.getStringOrEmpty(R.string.to_added_to_ignore_list);
        }
        else {
            msg = nick + " " + mChatApplication.getStringOrEmpty(R.string.from_removed_from_ignore_list);
        }

        ConversationArchive.getInstance().addInfoMessage("INFO", Client.getInstance().getMainChannel(), msg, timestamp, Message.TYPE_MESSAGE.INFO);
    }


    public MODE getMode() {
        return mode;
    }


    public String getNick() {
        return nick;
    }


    public long getTimestamp() {
        return timestamp;
    }

}
