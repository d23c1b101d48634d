/*
 * When dispatched, adds a plain INFO line with the author "INFO" to the conversation named by
 * source. BusRawEvent also builds these only to hold a source, text and time.
 */
package net.ralbero.mchat.irc.events;

import net.ralbero.mchat.irc.ConversationArchive;
import net.ralbero.mchat.irc.events.interfaces.IQueueableEvent;
import net.ralbero.mchat.irc.message.Message;

public class GenericEvent implements IQueueableEvent {
	private String source, text;
	private long time;
	
	public GenericEvent(String source, String text, long time) {
		this.source = source;
		this.text = text;
		this.time = time;
	}
	
	@Override
	public void dispatch() {
		ConversationArchive.getInstance().addInfoMessage("INFO", getSource(), getText(), getTime(), Message.TYPE_MESSAGE.INFO);
	}
	
	public String getText() {
		return text;
	}


	public String getSource() {
		return source;
	}


	public long getTime() {
		return time;
	}

}
