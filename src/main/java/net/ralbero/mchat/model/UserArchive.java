/*
 * Process-wide registry of users keyed by UID. Adding a user whose UID is already present replaces
 * the earlier entry, and looking up an unknown UID returns null.
 */
package net.ralbero.mchat.model;

import java.util.HashMap;
import java.util.Map;

public class UserArchive {
    private static UserArchive instance;
    private Map<String, User> mUsers;

    private UserArchive() {
        mUsers = new HashMap<>();
    }

    public static synchronized UserArchive getInstance() {
        if (instance==null) {
            instance = new UserArchive();
        }
        return instance;
    }

    public void addUser(final User user) {
        mUsers.put(user.getUID(), user);
    }

    public User getUserByUID(final String UID) {
        return mUsers.get(UID);
    }
}
