package net.ralbero.mchat.irc.events;

/**
 * Marker event that carries no data.
 */
public class BusActivityResumedEvent {

    public BusActivityResumedEvent() {

    }
}
