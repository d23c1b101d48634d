package net.ralbero.mchat.irc;

/**
 * Conversation with a joined flag, which starts false.
 */
public class Channel extends Conversation {

    private boolean joined = false;
    private boolean userListLoaded = false;

    /**
     * Returns value of the joined field. It's a boolean, where true means joined and false means not joined
     *
     * @return true if the channel is joined
     */
    public boolean isJoined() {
        return joined;
    }

    /**
     * @param isJoined set joined value
     */
    public void setJoined(boolean isJoined) {
        joined = isJoined;
    }

    public void setUserListLoaded(boolean isLoaded) {
        userListLoaded = isLoaded;
    }

    public Channel(String name) {
        super(name);
    }


}
