/*
 * Keeps one shared list of slash-command names and builds the help text for them. The first
 * getInstance call fills the static list in the private constructor, and the list then stays
 * fixed. isCommand tests a single word against that list, and extractCommand pulls the first word
 * out of a typed line, so callers pass extractCommand's result into isCommand. getUsage and the
 * constructor both read the current server name from Client to decide whether to include the extra
 * server-specific commands.
 */
package net.ralbero.mchat.irc.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.ralbero.mchat.irc.Client;

public class Command {

    /**
     * Stays null until the first getInstance call creates it; after that, every call returns the
     * same object.
     */
    private static Command instance;

    /**
     * Known command names
     */
    private static ArrayList commands = new ArrayList();

    /**
     * c'tor
     */
    private Command() {
        // Insertion order here is the order that getCommands exposes.
        commands.add("/help");
        commands.add("/me");
        commands.add("/raw");
        commands.add("/quote");
        commands.add("/v");
        commands.add("/dev");
        commands.add("/op");
        commands.add("/deop");
        commands.add("/topic");

        // These six names are added only when a server name is known and contains one of the two
        // substrings. The check runs once, when the singleton is built, so a later server change
        // does not alter the list.
        if(Client.getInstance().getServerName() != null && (Client.getInstance().getServerName().contains("ircgate.")
                                                || Client.getInstance().getServerName().contains("orixon.")) ) {
            commands.add("/h");
            commands.add("/deh");
            commands.add("/a");
            commands.add("/dea");
            commands.add("/hs");
            commands.add("/accept");
        }

        commands.add("/msg");
        commands.add("/whois");
        commands.add("/whowas");
        commands.add("/clones");

        commands.add("/ns");
        commands.add("/cs");
        commands.add("/ms");
        commands.add("/os");

        commands.add("/mode");
        commands.add("/notice");
    }


    public static Command getInstance() {
        if(instance == null) {
            instance = new Command();
        }

        return instance;
    }


    /**
     * checks if the given word is one of the known commands, e.g. '/me'
     */
    public boolean isCommand(String input) {
        // Uses an exact, case-sensitive equals match, so "/me" is found but "/ME" and "/me hello"
        // are not.
        return (commands.contains(input));
    }


    /**
     * Returns the text before the first space. For example, "/msg bob hi" has its space at index 4
     * and yields "/msg", while "/whois" has no space and is returned whole.
     */
    public String extractCommand(String message) {
        int idx = message.indexOf(' ');

        if(idx == -1 && message.length() > 0) {
            return message;
        }

        return message.substring(0, idx);
    }


    /**
     * Lines are joined with "\n", and the last line has no trailing newline.
     */
    public String getUsage() {
        StringBuilder usage = new StringBuilder();
        usage.append("/me <message>\n");
        usage.append("/raw <message>\n");
        usage.append("/quote <message>\n");
        usage.append("/v <nick1> [nick2] [...]\n");
        usage.append("/dev <nick1> [nick2] [...]\n");
        usage.append("/op <nick1> [nick2] [...]\n");
        usage.append("/deop <nick1> [nick2] [...]\n");
        usage.append("/topic <message>\n");

        // Re-reads the server name on every call, so the text follows the current server, unlike
        // the command list, which is fixed at construction.
        if(Client.getInstance().getServerName() != null && (Client.getInstance().getServerName().contains("ircgate.") || Client.getInstance().getServerName().contains("orixon.")))  {
            usage.append("/h <nick1> [nick2] [...]\n");
            usage.append("/deh <nick1> [nick2] [...]\n");
            usage.append("/a <nick1> [nick2] [...]\n");
            usage.append("/dea <nick1> [nick2] [...]\n");
        }

        usage.append("/msg <nick> <message>\n");
        usage.append("/whois <nick>\n");
        usage.append("/whowas <nick>\n");
        usage.append("/clones [nick]");

        return usage.toString();
    }


    /**
     * Returns a read-only view of the shared list, so any attempt to add or remove through it
     * throws UnsupportedOperationException.
     */
    public List getCommands() {
        return Collections.unmodifiableList(commands);
    }
}
