/*
 * Keeps one process-wide list of channels and private conversations and routes incoming IRC
 * traffic into it. Each add method finds the conversation by name or creates it, registers it
 * through addConversation, builds a Message, and posts a MessageRunnable carrying that message and
 * a bus event to a Handler on the main looper, so delivery happens later on the UI thread
 * whichever thread called. Every access to the shared list except reset goes through its monitor,
 * and both lookup and de-duplication match names without regard to case.
 */
package net.ralbero.mchat.irc;

import android.os.Handler;
import android.os.Looper;

import com.google.common.collect.ImmutableSortedSet;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

import net.ralbero.mchat.irc.events.BusCTCPMediaMessage;
import net.ralbero.mchat.irc.events.BusCTCPPositionMessage;
import net.ralbero.mchat.irc.events.BusChannelMessage;
import net.ralbero.mchat.irc.events.BusInfoMessage;
import net.ralbero.mchat.irc.events.BusJoined;
import net.ralbero.mchat.irc.events.BusPrivateMessage;
import net.ralbero.mchat.irc.message.Message;
import net.ralbero.mchat.service.MessageRunnable;

import org.greenrobot.eventbus.EventBus;
import org.pircbotx.Colors;
import org.pircbotx.UserLevel;
import org.pircbotx.exception.DaoException;

public class ConversationArchive implements Iterable{

    private static ConversationArchive instance = null;

    /**
     * Holds Channel and Query objects; Conversation.equals compares names ignoring case, so
     * contains and remove work by name.
     */
    private final List conversations = new ArrayList();

    private ConversationArchive() {
    }

    public static synchronized ConversationArchive getInstance(){

        if(instance == null){
            instance = new ConversationArchive();
        }

        return instance;

    }

    /**
     * Asks Client for the user's prefix set in the channel and returns the symbol of its last,
     * highest UserLevel. A null set, an empty set (last throws NoSuchElementException) or a
     * DaoException all give an empty string.
     */
    private String getHighestUserLevel(String user, String channel) {
        String mode = "";

        try {
            ImmutableSortedSet set = Client.getInstance().getUserPrefixes(user, channel);

            if (set != null) {
                mode = ((UserLevel) set.last()).getSymbol();
            }
        } catch (NoSuchElementException | DaoException ex) {
        }

        return mode;
    }

    /**
     * Find-or-create then addConversation: when the channel already exists, addConversation finds
     * an equal entry and adds nothing, so each name stays in the list once.
     */
    public void addChannelCtcpMedia(String conversation, String sender, String url, long timestamp, Message.TYPE_MESSAGE type) {


        Channel c = (Channel) findConversation(conversation);
        if (c == null) {
            c = new Channel(conversation);
        }

        addConversation(c);

        // The media URL is stored as the message text, with the sender passed as both the second
        // and third argument.
        Message msg = new Message(url, sender, sender, timestamp, type);

        new Handler(Looper.getMainLooper()).post(new MessageRunnable(
                conversation,
                msg,
                sender,
                new BusCTCPMediaMessage(conversation, sender, url, type, timestamp)));
    }

    public void addQueryCtcpMedia(String conversation, String sender, String url, long timestamp, Message.TYPE_MESSAGE type) {

        Query q = (Query) findConversation(conversation);
        if (q == null) {
            q = new Query(conversation);
        }

        addConversation(q);

        Message msg = new Message(url, sender, sender, timestamp, type);

        new Handler(Looper.getMainLooper()).post(new MessageRunnable(
                conversation,
                msg,
                sender,
                new BusCTCPMediaMessage(conversation, sender, url, type, timestamp)));
    }

    /**
     * Latitude and longitude reach only the BusCTCPPositionMessage; the stored Message holds just
     * the URL.
     */
    public void addQueryCtcpPosition(String conversation, String sender, String url, double lat, double lon, long timestamp, Message.TYPE_MESSAGE type) {

        Query q = (Query) findConversation(conversation);
        if (q == null) {
            q = new Query(conversation);
        }

        addConversation(q);

        Message msg = new Message(url, sender, sender, timestamp, type);

        new Handler(Looper.getMainLooper()).post(new MessageRunnable(
                conversation,
                msg,
                sender,
                new BusCTCPPositionMessage(conversation, sender, url, lat, lon, type, timestamp)));
    }

    /**
     * Marks the channel joined whether it was found or new, registers it, then posts BusJoined
     * directly on the calling thread rather than through the main-looper Handler.
     */
    public void joinChannel(String channelName) {

        Channel channel = (Channel) ConversationArchive.getInstance().findConversation(channelName);
        if (channel == null) {
            channel = new Channel(channelName);
        }
        channel.setJoined(true);

        this.addConversation(channel);
        EventBus.getDefault().post(new BusJoined(channelName));

    }

    public void addChannelMessage(String conversation, String author, String message, long timestamp, Message.TYPE_MESSAGE type) {

        Channel c = (Channel) findConversation(conversation);
        if (c == null) {
            c = new Channel(conversation);
        }

        this.addConversation(c);

        // Passed through Colors.removeFormattingAndColors before it is stored and posted.
        message = Colors.removeFormattingAndColors(message);

        // highest level of the author in this channel, stored with the message
        String mode = this.getHighestUserLevel(author, conversation);

        // The stripped text and the author's highest channel mode go into the Message; the bus
        // event gets the stripped text but no mode.
        Message msg = new Message(message, author, author, timestamp, type, mode);

        new Handler(Looper.getMainLooper()).post(new MessageRunnable(
                conversation,
                msg,
                author,
                new BusChannelMessage(conversation, author, message, timestamp)));

    }

    /**
     * Adds only when no entry with the same name, ignoring case, is present; a repeated call is a
     * no-op.
     */
    public void addConversation(Conversation conversation) {

        synchronized (conversations) {
            if (!conversations.contains(conversation)) {
                conversations.add(conversation);
            }
        }

    }

    public void addInfoMessage(String sender, String conversationName, String message, long timestamp, Message.TYPE_MESSAGE type) {

        // A leading "#" selects a Channel, anything else a Query; for example "#help" is a channel
        // and "alice" a query.
        boolean isQuery = !conversationName.startsWith("#");

        Conversation c;

        if (isQuery) {
            c = (Query) findConversation(conversationName);
        } else {
            c = (Channel) findConversation(conversationName);
        }

        if (c == null) {
            if (isQuery) {
                c = new Query(conversationName);
            } else {
                c = new Channel(conversationName);
            }
        }

        addConversation(c);

        message = Colors.removeFormattingAndColors(message);

        // Info lines are stored and announced under the fixed author "INFO"; the sender appears
        // only as the Message's third argument.
        Message msg = new Message(message, "INFO", sender, timestamp, type);

        new Handler(Looper.getMainLooper()).post(new MessageRunnable(
                conversationName,
                msg,
                "INFO",
                new BusInfoMessage(conversationName, "INFO", message, timestamp)));
    }

    /**
     * Iterates a copy taken under the lock, so an add or remove during iteration does not throw.
     */
    @Override
    public Iterator iterator(){

        synchronized (conversations) {
            return new ArrayList(conversations).iterator();
        }

    }

    /**
     * Registers a query without adding any message; an existing one is left as it is.
     */
    public void addQuery(String conversation) {

        Query q = (Query) ConversationArchive.getInstance().findConversation(conversation);
        if (q == null) {
            q = new Query(conversation);
        }

        addConversation(q);

    }

    /**
     * Same flow as addChannelMessage but for a Query, and no user mode is looked up.
     */
    public void addPrivateMessage(String conversation, String author, String message, long timestamp, Message.TYPE_MESSAGE type) {

        Query q = (Query) findConversation(conversation);
        if (q == null) {
            q = new Query(conversation);
        }

        addConversation(q);

        message = Colors.removeFormattingAndColors(message);

        Message msg = new Message(message, author, author, timestamp, type);

        new Handler(Looper.getMainLooper()).post(new MessageRunnable(
                conversation,
                msg,
                author,
                new BusPrivateMessage(conversation, author, message, timestamp)));

    }

    /**
     * Removes the entry equal to the argument, so a conversation with the same name in any case is
     * removed.
     */
    public void removeConversation(Conversation conversation){

        synchronized (conversations){
            conversations.remove(conversation);
        }

    }

    /**
     * Empties the shared list and drops the singleton; the next getInstance builds a fresh
     * archive, while references already held keep pointing at the emptied one.
     */
    public void reset(){

        conversations.clear();
        instance = null;

    }

    /**
     * Linear scan returning the first conversation whose lowercased name compares equal under the
     * default-locale Collator to the lowercased argument, e.g. "#Help" finds "#help"; null when
     * none matches.
     */
    public Conversation findConversation(String name) {
        synchronized (conversations) {
            for (int i = 0; i < conversations.size(); i++) {
                if (Collator.getInstance(Locale.getDefault()).compare(((Conversation) conversations.get(i)).getName().toLowerCase(Locale.getDefault()), name.toLowerCase(Locale.getDefault())) == 0) {
                    return (Conversation) conversations.get(i);
                }
            }
        }

        return null;
    }

}
