/*
 * Carries one IRC action line and, on dispatch, files it into ConversationArchive as an ACTION
 * message. Whether it is accepted is decided once, in the constructor, against the Client's nick
 * and the Ignore list at that moment. Accepted private actions go to the conversation named after
 * the sender, and channel actions go to the target channel. Rejected events leave the archive
 * untouched.
 */
package net.ralbero.mchat.irc.events;

import net.ralbero.mchat.irc.Client;
import net.ralbero.mchat.irc.ConversationArchive;
import net.ralbero.mchat.irc.Ignore;
import net.ralbero.mchat.irc.events.interfaces.IQueueableEvent;
import net.ralbero.mchat.irc.message.Message;

public class BusActionEvent implements IQueueableEvent {

    private final long timestamp;

    /** Action message without any preceding Text. Just the message
     * For a /me testfooo" this message would contain only "testfooo'
     */
    private final String message;
    private final String target;
    private final String sender;

    private boolean accepted;

    private final boolean privateMessage;

    public BusActionEvent(String sender, String target, String message, long timestamp, boolean privateMessage) {
        this.timestamp = timestamp;
        this.message = message;
        this.target = target;
        this.sender = sender;
        this.privateMessage = privateMessage;

        // Must run after all fields are assigned, because checkAccepted reads the sender and
        // target through their getters.
        this.accepted = this.checkAccepted();
    }


    /**
     * Returns false when the sender is the current nick, or when the target's mask, built with
     * getMask(target, 2), is on the ignore list. Otherwise it returns true.
     */
    private boolean checkAccepted() {

        // own queries are ignored
        String mask = "";

        if(this.getSender().equals(Client.getInstance().getCurrentNick())) {
            return false;
        }
        else {
            // check whether msgTarget is beeing ignored
            // convert nick to mask in order to match the pattern
            mask = Client.getInstance().getMask(this.getTarget(), 2);
            if (Ignore.getInstance().isIgnored(mask)) {
                return false;
            }
        }

        return true;
    }


    @Override
    public void dispatch() {
        if(isAccepted() == false) {
            return;
        }

        if(isPrivateMessage() == true) {
            // The sender is passed both as the conversation name and as the author, so a private
            // action is stored under the other party's name.
            ConversationArchive.getInstance().addPrivateMessage(getSender(), getSender(), getMessage(), getTimestamp(), Message.TYPE_MESSAGE.ACTION);
        }
        else {
            ConversationArchive.getInstance().addChannelMessage(getSender(), getTarget(), getMessage(), getTimestamp(), Message.TYPE_MESSAGE.ACTION);
        }
    }


    public String getMessage() {
        return message;
    }


    public String getTarget() {
        return target;
    }


    public String getSender() {
        return sender;
    }


    public long getTimestamp() {
        return timestamp;
    }


    public boolean isPrivateMessage() {
        return privateMessage;
    }


    public boolean isAccepted() {
        return accepted;
    }
}
