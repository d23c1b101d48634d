/*
 * Carries one nick string, set at construction, with a getter.
 */
package net.ralbero.mchat.irc.events;

public class BusNickEditorChangeEvent {
	private String nick;
	
	public BusNickEditorChangeEvent(String nick) {
		this.nick = nick;
	}
	
	public String getNick() {
		return nick;
	}
}
