package net.ralbero.mchat.interfaces;

/**
 * A conversation page: rebuilds its nick suggestions, and redraws its messages scrolled to the end.
 */
public interface IConversation {

    public void updateSuggestions();
    public void redrawMessages();
}
