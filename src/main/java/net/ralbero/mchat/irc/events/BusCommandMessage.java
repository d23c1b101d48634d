package net.ralbero.mchat.irc.events;

import net.ralbero.mchat.irc.message.Message;

/**
 * Posted after a local command was handled.
 */
public class BusCommandMessage {

    private final String channel;
    private final String nick;
    private final String command;
    private final String arguments;
    private final long timestamp;
    private final Message.TYPE_MESSAGE type;

    public BusCommandMessage(String channel, String nick, String command, String arguments, long timestamp, Message.TYPE_MESSAGE type) {
        this.channel = channel;
        this.nick = nick;
        this.command = command;
        this.arguments = arguments;
        this.timestamp = timestamp;
        this.type = type;
    }


    public String getChannel() {
        return channel;
    }


    public String getNick() {
        return nick;
    }


    public String getCommand() {
        return command;
    }


    public String getArguments() {
        return arguments;
    }


    public long getTimestamp() {
        return timestamp;
    }


    public Message.TYPE_MESSAGE getType() {
        return type;
    }
}
