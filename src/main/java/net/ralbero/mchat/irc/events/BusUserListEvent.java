/*
 * Holds one channel name, set at construction, with a getter.
 */
package net.ralbero.mchat.irc.events;

public class BusUserListEvent {
	private String channel;

	public BusUserListEvent(String channel) {
		this.channel = channel;
	}
	
	public String getChannel() {
		return channel;
	}
}
