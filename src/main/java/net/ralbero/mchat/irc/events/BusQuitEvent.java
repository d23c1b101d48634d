/*
 * Handles a user quitting across each channel in the given list. With the part/quit preference
 * off, the nick is silently removed from each channel that is found. With it on, a QUIT info line
 * using the has_left text is added to each channel that still lists the nick, and then the nick is
 * removed.
 */
package net.ralbero.mchat.irc.events;

import java.util.ArrayList;
import java.util.List;

import net.ralbero.mchat.PreferenceArchive;
import net.ralbero.mchat.R;
import net.ralbero.mchat.irc.Channel;
import net.ralbero.mchat.irc.Client;
import net.ralbero.mchat.irc.ConversationArchive;
import net.ralbero.mchat.irc.events.interfaces.IQueueableEvent;
import net.ralbero.mchat.irc.message.Message;
import net.ralbero.mchat.mChatApplication;

public class BusQuitEvent implements IQueueableEvent {
	private final String nick;
	private final long time;
	private final List channels;
	
	public BusQuitEvent(List channels, String nick, long time) {
		this.nick = nick;
		this.time = time;
		this.channels = channels;
	}

	@Override
	public void dispatch() {
		String nick = getNick();
		
		//show event if pref set and then do the actual events
		if(!PreferenceArchive.getInstance().isShowPartQuit(mChatApplication.getAppContext())) {
			for(String channel: (List<String>) channels) {
				Channel c = (Channel) ConversationArchive.getInstance().findConversation(channel);
				if(c != null) {
					c.removeUser(nick);
				}
			}
		} else {
			// The loop runs over a copy of the list taken at dispatch time.
			List myChannels = new ArrayList<>(getChannels());
			String msg = nick + " " + mChatApplication.getStringOrEmpty(R.string.has_left);
			
			// With the preference on, our own quit returns before the loop, leaving every
			// channel's user list unchanged.
			if(nick.equals(Client.getInstance().getCurrentNick())) {
				return;
			}
			
			for(String channel: (List<String>)myChannels) {
				Channel c = (Channel) ConversationArchive.getInstance().findConversation(channel);
				if(c != null && c.getUsers().contains(nick)) {
					ConversationArchive.getInstance().addInfoMessage(getNick(), channel, msg, getTime(), Message.TYPE_MESSAGE.QUIT);
					c.removeUser(nick);
				}
			}
		}
			
	}
	
	public List getChannels() {
		return channels;
	}

	public String getNick() {
		return nick;
	}

	public long getTime() {
		return time;
	}
}
