/*
 * Records an identify message with its sender and time. The identified flag is fixed at
 * construction from computeIdentified. dispatch only checks that flag and returns, so it stores
 * nothing in the archive.
 */
package net.ralbero.mchat.irc.events;

import net.ralbero.mchat.irc.events.interfaces.IQueueableEvent;

public class BusIdentifyMessageEvent implements IQueueableEvent {

    private final String sender;
    private final String message;

    private boolean identified;

    private final long timestamp;

    public BusIdentifyMessageEvent(String sender, String message, long timestamp) {
        this.sender = sender;
        this.message = message;
        this.timestamp = timestamp;

        // Computed once here, so later calls to isIdentified always return this stored value.
        this.identified = this.computeIdentified();
    }


    // currently every identify message is treated as identified
    private boolean computeIdentified() {
        return true;
    }


    @Override
    public void dispatch() {
        if(isIdentified() == false) {
            return;
        }
    }


    public boolean isIdentified() {
        return this.identified;
    }
}
