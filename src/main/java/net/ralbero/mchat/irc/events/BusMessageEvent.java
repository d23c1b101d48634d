package net.ralbero.mchat.irc.events;

import net.ralbero.mchat.irc.Client;
import net.ralbero.mchat.irc.ConversationArchive;
import net.ralbero.mchat.irc.Ignore;
import net.ralbero.mchat.irc.events.interfaces.IQueueableEvent;
import net.ralbero.mchat.irc.message.Message;

/**
 * Queued channel message. Like private messages, the filter runs at dispatch time.
 */
public class BusMessageEvent implements IQueueableEvent {

    private final String channel;
    private final String nick;
    private final String text;
    private final long timestamp;

    public BusMessageEvent(String channel, String nick, String text, long timestamp) {
        this.channel = channel;
        this.nick = nick;
        this.text = text;
        this.timestamp = timestamp;
    }


    @Override
    public void dispatch() {
        if(isAllowed() == false) {
            return;
        }

        ConversationArchive.getInstance().addChannelMessage(getChannel(), getNick(), getText(), getTimestamp(), Message.TYPE_MESSAGE.CHANNEL);
    }


    public String getChannel() {
        return channel;
    }


    public String getNick() {
        return nick;
    }


    public String getText() {
        return text;
    }


    public long getTimestamp() {
        return timestamp;
    }


    public boolean isAllowed() {
        if(getText().contains(Client.getInstance().getSecret())) {
            return false;
        }

        if(getNick().equals(Client.getInstance().getCurrentNick())) {
            return false;
        }

        String mask = Client.getInstance().getMask(getNick(), 2);
        return !Ignore.getInstance().isIgnored(mask);
    }
}
