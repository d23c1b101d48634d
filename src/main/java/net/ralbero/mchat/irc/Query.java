package net.ralbero.mchat.irc;

/**
 * Conversation with a single user, named after that user's nick.
 */
public class Query extends Conversation{

    public Query(String name){
        super(name);
    }

}
