/*
 * Stand-in for the network's services that Debian's ngircd lacks (NickServ, EXTJWT): a TLS front on
 * 127.0.0.1:6697, reached as relay-b.chat.example, that relays each connection to ngircd on
 * 127.0.0.1:6667 and answers NickServ and EXTJWT itself. Registered nicks: stubs/nickserv.txt.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.SSLContext;

public class IrcFront {
    static final String SERVER = "relay-b.chat.example";
    static final Map<String, String> passwords = new ConcurrentHashMap<>();
    static final Set<Conn> conns = ConcurrentHashMap.newKeySet();

    /** Nicks the network has seen for each ident@host, for the anti-fake stand-in. */
    public static final Map<String, Set<String>> seen = new ConcurrentHashMap<>();

    public static void start(SSLContext ssl, Path accounts, int port) throws IOException {
        for (String line : Files.readAllLines(accounts)) {
            String[] p = line.trim().split("\\s+");
            if (p.length == 2 && !line.startsWith("#")) passwords.put(p[0].toLowerCase(), p[1]);
        }
        ServerSocket server = ssl.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Stubs.daemon(() -> {
            while (true) {
                Socket client = server.accept();
                Socket upstream = new Socket(InetAddress.getLoopbackAddress(), 6667);
                new Conn(client, upstream);
            }
        });
    }

    static class Conn {
        final OutputStream toClient, toServer;
        volatile String nick = "*", account;

        Conn(Socket client, Socket upstream) throws IOException {
            toClient = client.getOutputStream();
            toServer = upstream.getOutputStream();
            conns.add(this);
            Stubs.daemon(() -> pump(client, true));
            Stubs.daemon(() -> pump(upstream, false));
        }

        void pump(Socket from, boolean fromClient) throws IOException {
            BufferedReader in = new BufferedReader(new InputStreamReader(from.getInputStream(), StandardCharsets.UTF_8));
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    if (fromClient ? fromClient(line) : fromServer(line)) send(fromClient ? toServer : toClient, line);
                }
            } finally {
                conns.remove(this);
                toClient.close();
                toServer.close();
            }
        }

        synchronized void send(OutputStream out, String line) throws IOException {
            out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        void notice(String text) throws IOException {
            send(toClient, ":NickServ!services@" + SERVER + " NOTICE " + nick + " :" + text);
        }

        /** Returns whether the line goes on to ngircd. */
        boolean fromClient(String line) throws IOException {
            String[] w = line.split(" ", 3);
            String cmd = w[0].toUpperCase();
            if (cmd.equals("EXTJWT")) {
                send(toClient, ":" + SERVER + " EXTJWT " + (w.length > 1 ? w[1] : "*") + " myway " + Jwt.sign(nick, account));
                return false;
            }
            if (cmd.equals("PRIVMSG") && w.length == 3 && w[1].equalsIgnoreCase("NickServ")) {
                nickServ(w[2].startsWith(":") ? w[2].substring(1) : w[2]);
                return false;
            }
            // the network's client-tag service takes the realname and answers nothing
            return !(cmd.equals("PRIVMSG") && w.length == 3 && w[1].equalsIgnoreCase("Android"));
        }

        void nickServ(String text) throws IOException {
            String[] a = text.trim().split("\\s+");
            String verb = a[0].toUpperCase();
            if (verb.equals("IDENTIFY") && a.length >= 2) {
                String who = a.length >= 3 ? a[1] : nick;
                if (a[a.length - 1].equals(passwords.get(who.toLowerCase()))) {
                    account = who;
                    notice("You are now identified for " + who + ".");
                } else {
                    notice("Invalid password for " + who + ".");
                }
            } else if (verb.equals("RECOVER") && a.length == 3) {
                if (!a[2].equals(passwords.get(a[1].toLowerCase()))) {
                    notice("Invalid password for " + a[1] + ".");
                    return;
                }
                account = a[1];
                for (Conn other : conns) {
                    if (other != this && other.nick.equalsIgnoreCase(a[1])) {
                        other.send(other.toServer, "NICK Guest" + (int) (Math.random() * 100000));
                        for (int i = 0; i < 100 && other.nick.equalsIgnoreCase(a[1]); i++) {
                            try { Thread.sleep(50); } catch (InterruptedException e) { break; }
                        }
                    }
                }
                // as the network's services do, the one who recovers the nick is given it
                if (!nick.equalsIgnoreCase(a[1])) send(toServer, "NICK " + a[1]);
                notice(a[1] + " has been recovered.");
            } else {
                notice("Unknown command " + verb + ".");
            }
        }

        /** Follows the connection's nick in ngircd's replies; returns whether the line goes to the client. */
        boolean fromServer(String line) throws IOException {
            String[] w = line.split(" ", 4);
            if (w.length >= 3 && w[0].startsWith(":") && w[0].contains("!")) {
                String prefix = w[0].substring(1);
                seen.computeIfAbsent(prefix.substring(prefix.indexOf('!') + 1), k -> ConcurrentHashMap.newKeySet())
                        .add(prefix.substring(0, prefix.indexOf('!')));
            }
            String newNick = null;
            if (w.length >= 3 && w[1].equals("001")) newNick = w[2];
            if (w.length >= 3 && w[1].equals("NICK") && w[0].substring(1).split("!")[0].equals(nick)) {
                newNick = w[2].startsWith(":") ? w[2].substring(1) : w[2];
            }
            if (newNick == null) return true;
            nick = newNick;
            send(toClient, line);
            if (passwords.containsKey(nick.toLowerCase()) && !nick.equalsIgnoreCase(account)) {
                notice("This nickname is registered and protected. If it is your nick, type /msg NickServ IDENTIFY password.");
            }
            return false;
        }
    }
}
