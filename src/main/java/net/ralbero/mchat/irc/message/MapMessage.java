/*
 * Message subtype built with null text, sender and channel and timestamp zero.
 */
package net.ralbero.mchat.irc.message;

public class MapMessage extends Message {
    protected MapMessage() {super(null, null, null, 0L); }
}
