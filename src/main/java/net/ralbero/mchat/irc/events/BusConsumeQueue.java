/*
 * Carries no data, so only its type tells it apart from other events.
 */
package net.ralbero.mchat.irc.events;

public class BusConsumeQueue {

    public BusConsumeQueue() {
    }
}
