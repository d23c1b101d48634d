/*
 * Holds a single nick string, fixed at construction.
 */
package net.ralbero.mchat.irc.events;

public class BusNickAlreadyInUse {

    private final String nick;

    public BusNickAlreadyInUse(String nick) {
        this.nick = nick;
    }
}
