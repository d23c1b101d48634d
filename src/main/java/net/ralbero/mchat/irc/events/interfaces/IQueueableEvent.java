/*
 * Single-method contract: implementations deliver themselves when dispatch() is called.
 */
package net.ralbero.mchat.irc.events.interfaces;

public interface IQueueableEvent {
    void dispatch();
}
