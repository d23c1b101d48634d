/*
 * Holds one shared list of queued events and trims it. enqueue drops at most one evictable event
 * once more than 1000 are held. flush removes up to 500 at once when 500 or more are held,
 * preferring events that shouldEvict allows.
 */
package net.ralbero.mchat.irc.events;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import net.ralbero.mchat.irc.Client;
import net.ralbero.mchat.irc.ConversationArchive;
import net.ralbero.mchat.irc.events.interfaces.IQueueableEvent;

public class MyQueue<T extends IQueueableEvent> implements Iterable<T> {
	private static MyQueue instance = new MyQueue();
	private final List events;

	private MyQueue() {
		events = new LinkedList();
	}
	
	/**
	 * Every event is evictable while our nick is null. Otherwise private messages and notices
	 * stay, a channel message stays if it mentions our nick or its conversation has fewer than 60
	 * messages, and other types or a NullPointerException mean evict.
	 */
	private boolean shouldEvict(IQueueableEvent event) {
		String nick = Client.getInstance().getCurrentNick();
		if(nick == null) {
			return true;
		}

		try {

			if(event instanceof BusPrivateMessageEvent) {
				return false;
			}

			if(event instanceof BusNoticeMessageEvent) {
				return false;
			}

			if(event instanceof BusMessageEvent) {
				BusMessageEvent busMessageEvent = (BusMessageEvent) event;
				//keep messages mentioning us and messages of small conversations
				return !busMessageEvent.getText().contains(nick) && ConversationArchive.getInstance().findConversation(busMessageEvent.getChannel()).getMessageCount() >= 60;
			}
		} catch(NullPointerException ignored) {
			//treat as evictable
		}

		return true;
	}
	
	public static synchronized MyQueue getInstance() {
		return instance;
	}
	
	private int removeEvents(boolean forceSize) {
		synchronized (events) {
			// Below 500 this returns -1, which flush treats as nonzero, so no forced pass runs.
			if(events.size() < 500) {
				return -1;
			}
			
			Iterator evictIterator = iterator();
			int evicted = 0;
			while(evictIterator.hasNext() && evicted < 500) {
				IQueueableEvent event = null;
				try {
					event = (IQueueableEvent) evictIterator.next();
				} catch(NoSuchElementException nsee) {
					break;
				}
				
				if(!forceSize && !shouldEvict(event)) {
					continue;
				}
				
				evictIterator.remove();
				evicted++;
			}
			
			return evicted;
		}
	}
	
	public void enqueue(IQueueableEvent event) {
		synchronized(events) {
			// At most one event goes per call, so the list can grow past 1001 when none is
			// evictable.
			if(events.size() > 1000) {
				for(int i = 0; i < events.size(); i++) {
					if(shouldEvict((IQueueableEvent) events.get(i))) {
						events.remove(i);
						break;
					}
				}
			}
			
			events.add(event);
		}
	}
	
	/**
	 * If the normal pass removes nothing, a forced pass drops up to 500 from the front regardless
	 * of type; for example, 600 private messages leave 100.
	 */
	public void flush() {
		if(removeEvents(false) == 0) {
			removeEvents(true);
		}
	}

	@Override
	public Iterator iterator() {
		return events.iterator();
	}
}
