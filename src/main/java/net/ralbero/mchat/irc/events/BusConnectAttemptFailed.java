/*
 * Reports a failed reconnect in the main channel as an INFO line, using the message of the first
 * exception in the error map. When the map is empty, or that message is null or empty, nothing is
 * posted. The main channel is looked up from Client when dispatch runs.
 */
package net.ralbero.mchat.irc.events;

import com.google.common.collect.ImmutableMap;

import java.util.Iterator;
import java.util.Map;

import net.ralbero.mchat.R;
import net.ralbero.mchat.irc.Client;
import net.ralbero.mchat.irc.ConversationArchive;
import net.ralbero.mchat.irc.events.interfaces.IQueueableEvent;
import net.ralbero.mchat.irc.message.Message;
import net.ralbero.mchat.mChatApplication;

public class BusConnectAttemptFailed implements IQueueableEvent {

    private final ImmutableMap errors;

    private final long timestamp;

    public BusConnectAttemptFailed(ImmutableMap errors, long timestamp) {
        this.errors = errors;
        this.timestamp = timestamp;
    }

    @Override
    public void dispatch() {
        String mainChannel = Client.getInstance().getMainChannel();

        // Fetched before anything else so an empty map or a blank message exits without touching
        // the archive.
        String msg = getFirstErrorMessage();

        if(msg == null || msg.isEmpty() == true) {
            return;
        }

        long ts = getTimestamp();

        ConversationArchive.getInstance().addInfoMessage("INFO", mainChannel, mChatApplication.getStringOrEmpty(R.string.could_not_reestablish_connection_due_to) + " " + msg, ts, Message.TYPE_MESSAGE.INFO);
    }


    // message of the first stored exception, if any
    public String getFirstErrorMessage() {
        // The loop returns on its first pass, so only the first entry in the ImmutableMap's
        // iteration order, which is its insertion order, is used. Values must be Exceptions, or
        // the cast throws ClassCastException.
        Iterator itr = this.errors.entrySet().iterator();

        while(itr.hasNext()) {
            Map.Entry entry = (Map.Entry)itr.next();

            Exception e = (Exception)entry.getValue();

            String msg = e.getMessage();

            return msg;
        }

        return null;
    }


    public long getTimestamp() {
        return timestamp;
    }
}
