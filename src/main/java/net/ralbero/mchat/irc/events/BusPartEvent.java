/*
 * Handles a user leaving one channel. With the part/quit preference off, the nick is dropped
 * silently from the channel's user list. With it on, a PART info line built from the has_left text
 * is added before the removal. Channels not found in the archive are ignored.
 */
package net.ralbero.mchat.irc.events;

import net.ralbero.mchat.PreferenceArchive;
import net.ralbero.mchat.R;
import net.ralbero.mchat.irc.Channel;
import net.ralbero.mchat.irc.Client;
import net.ralbero.mchat.irc.ConversationArchive;
import net.ralbero.mchat.irc.events.interfaces.IQueueableEvent;
import net.ralbero.mchat.irc.message.Message;
import net.ralbero.mchat.mChatApplication;

public class BusPartEvent implements IQueueableEvent {
	final private String channel, nick;
	final private long time;
	
	public BusPartEvent(String channel, String nick, long time) {
		this.channel = channel;
		this.nick = nick;
		this.time = time;
	}
	
	@Override
	public void dispatch() {
		//show event if pref set and then actually do it
		if(!PreferenceArchive.getInstance().isShowPartQuit(mChatApplication.getAppContext())) {
			Channel c = (Channel)ConversationArchive.getInstance().findConversation(getChannel());
			if(c != null) {
				c.removeUser(getNick());
			}
		} else {
			// The notice text is built from the nick and the has_left string.
			String msg = getNick() + " " + mChatApplication.getStringOrEmpty(R.string.has_left);
			// With the preference on, our own part returns here, so no line is written and the
			// channel's user list is not touched.
			if(getNick().equals(Client.getInstance().getCurrentNick())) {
				return;
			}
			
			Channel channel = (Channel) ConversationArchive.getInstance().findConversation(this.channel);
			// Nothing is written or removed unless the channel exists and still lists the nick.
			if(channel != null && channel.getUsers().contains(getNick())) {
				ConversationArchive.getInstance().addInfoMessage(getNick(), getChannel(), msg, getTime(), Message.TYPE_MESSAGE.PART);
				channel.removeUser(getNick());
			}
		}
	}
	
	public String getChannel() {
		return channel;
	}
	public String getNick() {
		return nick;
	}
	public long getTime() {
		return time;
	}
}
