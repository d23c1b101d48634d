package net.ralbero.mchat.interfaces;

/**
 * Clears a conversation's stored messages and its user activity list.
 */
public interface IConversation {

    public void clearHistory();
    public void clearUserActivity();
}
