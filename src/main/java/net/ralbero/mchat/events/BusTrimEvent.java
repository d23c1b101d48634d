/*
 * Event type with no fields; only its class can tell it apart.
 */
package net.ralbero.mchat.events;

public class BusTrimEvent {
}
