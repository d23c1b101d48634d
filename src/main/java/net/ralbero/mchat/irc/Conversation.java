package net.ralbero.mchat.irc;

import java.util.LinkedList;
import java.util.Locale;

import net.ralbero.mchat.irc.events.BusUserActivity;
import net.ralbero.mchat.irc.message.Message;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.greenrobot.eventbus.EventBus;

/**
 * Keeps at most 60 messages and 40 recently active users, dropping the oldest first; names compare
 * case-insensitively.
 */
public abstract class Conversation {

    private final String name;
    private final LinkedList messages;
    private final LinkedList userActivity;

    public Conversation(String name) {

        this.name = name;
        messages = new LinkedList();
        userActivity = new LinkedList();

    }

    public void addMessage(Message message) {

        synchronized (messages) {
            messages.add(message);
            // Once a 61st message arrives, the oldest is dropped.
            if (messages.size() > 60) {
                messages.remove(0);
            }
        }
    }

    /**
     * Called whenever a message or some other sort of activity of a user is detected.
     * The user is moved to the end of the activity list.
     *
     * @param user  nick of the user that was "active"
     */
    public void touchUser(String user){

        synchronized (userActivity){
            boolean freshUser = false;

            if(userActivity.contains(user)){
                // a known user is moved to the end of the list
                userActivity.remove(user);
            }else{
                freshUser = true;
            }
            userActivity.add(user);
            // Once a 41st user is added, the least recently active user is dropped.
            if(userActivity.size() > 40){
                userActivity.remove(0);
            }

            // only users that were not in the list are announced
            if(freshUser){
                EventBus.getDefault().post(new BusUserActivity(this.name, user));
            }
        }

    }

    public void removeUser(String user){

        synchronized (userActivity){
            if(userActivity.contains(user)){
                userActivity.remove(user);
            }

            // posted regardless of whether the user was present
            EventBus.getDefault().post(new BusUserActivity(this.name, user));
        }
    }

    public int getActivityCount(){
        return userActivity.size();
    }

    public int getMessageCount() {
        return messages.size();
    }

    /**
     * Two conversations are equal when their names match, ignoring case.
     *
     * @param o may be channel, or query
     * @return  true if o is a conversation with the same name
     */
    @Override
    public boolean equals(Object o) {
        if(null == o){
            return false;
        }

        if(o == this){
            return true;
        }

        return (o instanceof Conversation) && ((Conversation) o).getName().equalsIgnoreCase(this.getName());
    }

    /**
     * Returns the message at the given index.
     */
    public Message getMessage(int no) {
        return (Message) this.messages.get(no);
    }

    /**
     * The live list is returned, so later reads and changes happen outside this lock.
     */
    public LinkedList getMessages() {

        synchronized (messages) {
            return messages;
        }

    }

    public String getName() {
        return this.name;
    }

    /**
     * Lower-cases the name so hashes agree with the case-insensitive equals.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 31).
                append(name.toLowerCase(Locale.getDefault())).
                toHashCode();
    }


    public LinkedList getUsers(){

        synchronized (userActivity){

            // A copy, so callers can iterate without holding the lock.
            return (LinkedList) this.userActivity.clone();

        }

    }


}
