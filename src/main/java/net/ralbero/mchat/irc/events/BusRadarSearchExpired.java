package net.ralbero.mchat.irc.events;

/**
 * A marker event with no payload.
 */
public class BusRadarSearchExpired {
	//event has no message
}
