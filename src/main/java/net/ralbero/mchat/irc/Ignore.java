package net.ralbero.mchat.irc;

import java.util.HashSet;
import java.util.Set;

import net.ralbero.mchat.irc.events.BusIgnoreEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Singleton set of ignored nicks; a bus event is posted only when the set actually changes.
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

    public void addIgnore(String conversation, String user) {

        // Null arguments are ignored; a nick already in the set posts no event.
        if (conversation != null && user != null) {

            if (ignoredUsers.add(user)) {
                EventBus.getDefault().post(new BusIgnoreEvent(conversation, BusIgnoreEvent.MODE.ADDED, System.currentTimeMillis()));
            }
        }

    }

    /**
     * A null nick is never ignored.
     */
    public boolean isIgnored(String user) {

        if (user == null) {
            return false;
        }

        return ignoredUsers.contains(user);

    }

    /**
     * After reset, this instance's set is null, so any kept reference throws on its next use.
     */
    public void reset() {

        this.ignoredUsers = null;
        instance = null;

    }

    public void removeIgnore(String conversation, String user) {

        if (conversation == null || user == null) {
            return;
        }

        if (ignoredUsers.remove(user)) {
            EventBus.getDefault().post(new BusIgnoreEvent(conversation, BusIgnoreEvent.MODE.REMOVED, System.currentTimeMillis()));
        }

    }

}
