/*
 * Wraps the pircbotx ConnectEvent it was built from, set once in the constructor.
 */
package net.ralbero.mchat.irc.events;

import org.pircbotx.hooks.events.ConnectEvent;

public class BusConnectEvent {

    private ConnectEvent connectEvent;

    public BusConnectEvent(ConnectEvent connectEvent) {
        this.connectEvent = connectEvent;
    }
}
