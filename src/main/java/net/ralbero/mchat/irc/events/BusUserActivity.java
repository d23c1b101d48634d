package net.ralbero.mchat.irc.events;

/**
 * Names a user whose activity in a conversation changed.
 */
public class BusUserActivity {

    private final String conversation;
    private final String nick;

    public BusUserActivity(String conversation, String nick) {
        this.conversation = conversation;
        this.nick = nick;
    }


    public String getConversation() {
        return conversation;
    }


    public String getNick() {
        return nick;
    }
}
