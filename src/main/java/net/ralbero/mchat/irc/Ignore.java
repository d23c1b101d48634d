package net.ralbero.mchat.irc;

import java.util.HashSet;
import java.util.Set;

import net.ralbero.mchat.irc.events.BusIgnoreEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Singleton set of ignored host masks; a bus event is posted only when the set actually changes.
 */
public class Ignore {

    private static Ignore instance = new Ignore();

    private Set ignoredUsers = new HashSet();

    public static synchronized Ignore getInstance() {

        if (instance == null) {
            instance = new Ignore();
        }

        return instance;

    }

    private Ignore() {
    }

    public void addIgnore(String nick, String mask) {

        // Null arguments are ignored; a mask already in the set posts no event.
        if (nick != null && mask != null) {

            if (ignoredUsers.add(mask)) {
                EventBus.getDefault().post(new BusIgnoreEvent(nick, BusIgnoreEvent.MODE.ADDED, System.currentTimeMillis()));
            }
        }

    }

    /**
     * A null mask is never ignored.
     */
    public boolean isIgnored(String mask) {

        if (mask == null) {
            return false;
        }

        return ignoredUsers.contains(mask);

    }

    /**
     * After reset, this instance's set is null, so any kept reference throws on its next use.
     */
    public void reset() {

        this.ignoredUsers = null;
        instance = null;

    }

    public void removeIgnore(String nick, String mask) {

        if (nick == null || mask == null) {
            return;
        }

        if (ignoredUsers.remove(mask)) {
            EventBus.getDefault().post(new BusIgnoreEvent(nick, BusIgnoreEvent.MODE.REMOVED, System.currentTimeMillis()));
        }

    }

}
