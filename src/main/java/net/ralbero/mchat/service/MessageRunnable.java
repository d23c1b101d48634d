/*
 * Delivers one message into a conversation looked up by name. It adds the message, calls touchUser
 * with the sender unless the sender is INFO, stores the conversation back in the archive, and
 * finally posts the given event.
 */
package net.ralbero.mchat.service;

import net.ralbero.mchat.irc.Conversation;
import net.ralbero.mchat.irc.ConversationArchive;
import net.ralbero.mchat.irc.message.Message;

import org.greenrobot.eventbus.EventBus;

public class MessageRunnable<T extends Conversation> implements Runnable {
    private final String conversationName;
    private final Message message;
    private final String sender;
    private final Object event;

    public MessageRunnable(String conversationName, Message message, String sender, Object event) {
        this.conversationName = conversationName;
        this.message = message;
        this.sender = sender;
        this.event = event;
    }

    @Override
    public void run() {
        Conversation conversation = ConversationArchive.getInstance().findConversation(conversationName);
        // If no conversation has this name, the message is dropped and the event is not posted.
        if (conversation == null) {
            return;
        }

        conversation.addMessage(this.message);
        // The sender "INFO" marks a message without a user sender, so no user is touched.
        if (!this.sender.equals("INFO"))
        {
            conversation.touchUser(this.sender);
        }

        ConversationArchive.getInstance().addConversation(conversation);
        // The event is posted last, so subscribers see the message already in the conversation.
        EventBus.getDefault().post(this.event);
    }
}
