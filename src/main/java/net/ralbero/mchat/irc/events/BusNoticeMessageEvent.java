/*
 * Filters an incoming notice and, if it passes, stores it as a NOTICE message through
 * addPrivateMessage, with the sender as both of the first two arguments. The preference, own-nick
 * and ignore checks run once in the constructor and are cached in allowed. The secret check runs
 * each time isVisible is called.
 */
package net.ralbero.mchat.irc.events;

import net.ralbero.mchat.PreferenceArchive;
import net.ralbero.mchat.irc.Client;
import net.ralbero.mchat.irc.ConversationArchive;
import net.ralbero.mchat.irc.Ignore;
import net.ralbero.mchat.irc.events.interfaces.IQueueableEvent;
import net.ralbero.mchat.irc.message.Message;
import net.ralbero.mchat.mChatApplication;

public class BusNoticeMessageEvent implements IQueueableEvent {
	private final String text, sender;
	private final long time;
	private boolean allowed;
	
	public BusNoticeMessageEvent(String sender, String text, long time) {
		this.sender = sender;
		this.text = text;
		this.time = time;
		// Evaluated here, so later changes to the preference, our nick or the ignore list do not
		// affect this event.
		allowed = checkAllowed();
	}
	
	private boolean checkAllowed() {
		if(!PreferenceArchive.getInstance().isShowNotice(mChatApplication.getAppContext())) {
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

	@Override
	public void dispatch() {
		if(!isVisible()) {
			return;
		}

		ConversationArchive.getInstance().addPrivateMessage(getSender(), getSender(), getText(), getTime(), Message.TYPE_MESSAGE.NOTICE);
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
	
	public boolean isVisible() {
		String secret = Client.getInstance().getSecret();
		// Text containing the client's secret is hidden whatever allowed holds.
		if(getText().contains(secret)) {
			return false;
		}

		return allowed;
	}
}
