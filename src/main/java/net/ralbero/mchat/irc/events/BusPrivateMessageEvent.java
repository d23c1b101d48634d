/*
 * Stores an incoming private message in the sender's conversation as a QUERY message, unless
 * isAllowed rejects it when dispatch runs.
 */
package net.ralbero.mchat.irc.events;

import net.ralbero.mchat.irc.Client;
import net.ralbero.mchat.irc.ConversationArchive;
import net.ralbero.mchat.irc.Ignore;
import net.ralbero.mchat.irc.events.interfaces.IQueueableEvent;
import net.ralbero.mchat.irc.message.Message;

public class BusPrivateMessageEvent implements IQueueableEvent {
	private final String text, sender;
	private final long time;
	
	public BusPrivateMessageEvent(String sender, String text, long time) {
		this.sender = sender;
		this.text = text;
		this.time = time;
	}
	
	@Override
	public void dispatch() {
		if(!isAllowed()) {
			return;
		}
		ConversationArchive.getInstance().addPrivateMessage(getSender(), getSender(), getText(), getTime(), Message.TYPE_MESSAGE.QUERY);
	}
	
	public String getText() {
		return text;
	}
	public String getSender() {
		return sender;
	}
	public long getTime() {
		return time;
	}

	/**
	 * Rejects text containing the client's secret, messages from our own current nick, and senders
	 * whose getMask(sender, 2) result is on the ignore list. Unlike the notice event, every check
	 * runs at call time.
	 */
	public boolean isAllowed() {
		String secret = Client.getInstance().getSecret();
		if(getText().contains(secret)) {
			return false;
		}
		
		String sender = getSender();
		String alias = Client.getInstance().getCurrentNick();
		if(sender.equals(alias)) {
			return false;
		}
		
		String mask = Client.getInstance().getMask(sender, 2);
		return !Ignore.getInstance().isIgnored(mask);
	}
}
