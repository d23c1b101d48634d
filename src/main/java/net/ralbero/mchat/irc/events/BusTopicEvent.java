/*
 * Shows a channel's topic as a TOPIC info line in that channel's conversation, after stripping IRC
 * formatting and colour codes with the pircbotx Colors helper.
 */
package net.ralbero.mchat.irc.events;

import net.ralbero.mchat.irc.ConversationArchive;
import net.ralbero.mchat.irc.events.interfaces.IQueueableEvent;
import net.ralbero.mchat.irc.message.Message;

import org.pircbotx.Colors;

public class BusTopicEvent implements IQueueableEvent {
	private String channel, topic;
	private long time;
	
	public BusTopicEvent(String channel, String topic, long time) {
		this.channel = channel;
		this.topic = topic;
		this.time = time;
	}
	
	@Override
	public void dispatch() {
		//show topic
		String info = Colors.removeFormattingAndColors(getTopic());
		// The author passed is the fixed label "INFO".
		ConversationArchive.getInstance().addInfoMessage("INFO", getChannel(), info, getTime(), Message.TYPE_MESSAGE.TOPIC);
	}
	
	public String getChannel() {
		return channel;
	}


	public long getTime() {
		return time;
	}

	public String getTopic() {
		return topic;
	}
	
}
