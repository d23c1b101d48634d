/*
 * Applies a nick change to every channel in the given list when dispatched. Each name is looked up
 * in the conversation archive, and names with no conversation are skipped. A channel's user list
 * changes only when it holds the old nick, which is then replaced by the new one. A nick-change
 * info line is also written when the show-nick-change preference is on or the new nick is our
 * current one.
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

public class BusNickChangeEvent implements IQueueableEvent {
	private final String oldNick, newNick;
	private final List channels;
	private final long time;
	
	public BusNickChangeEvent(List channels, String oldNick, String newNick, long time) {
		this.oldNick = oldNick;
		this.newNick = newNick;
		this.channels = channels;
		this.time = time;
	}

	@Override
	public void dispatch() {
		//show event if pref set or own nick change
		if(!PreferenceArchive.getInstance().isShowNickChange(mChatApplication.getAppContext()) && !Client.getInstance().getCurrentNick().equals(getNewNick())) {
			for(String channel: (List<String>)channels) {
				Channel c = (Channel) ConversationArchive.getInstance().findConversation(channel);
				if(c != null) {
					if(c.getUsers().contains(getOldNick())) {
						c.removeUser(getOldNick());
						c.touchUser(getNewNick());
					}
				}
			}
		} else {
			// The loop runs over a copy of the list taken when dispatch begins.
			List myChannels = new ArrayList<>(getChannels());
			String msg = getOldNick() + " " + mChatApplication.getStringOrEmpty(R.string.changed_nicks_to) + " " + getNewNick();
			
			for(String channel: (List<String>)myChannels) {
				Channel c = (Channel) ConversationArchive.getInstance().findConversation(channel);
				if(c != null) {
					if(c.getUsers().contains(getOldNick())) {
						ConversationArchive.getInstance().addInfoMessage(getNewNick(), channel, msg, getTime(), Message.TYPE_MESSAGE.NICKCHANGE);
						c.removeUser(getOldNick());
						c.touchUser(getNewNick());
					} else {
						// When the rename is ours, a channel that does not list the old nick still
						// gets the line, but its user list is left unchanged.
						if(Client.getInstance().getCurrentNick().equals(getNewNick())) {
							ConversationArchive.getInstance().addInfoMessage(getNewNick(), channel, msg, getTime(), Message.TYPE_MESSAGE.NICKCHANGE);
						}
					}
				}
			}
		}
	}

	public List getChannels() {
		return channels;
	}

	public long getTime() {
		return time;
	}

	public String getNewNick() {
		return newNick;
	}

	public String getOldNick() {
		return oldNick;
	}
}
