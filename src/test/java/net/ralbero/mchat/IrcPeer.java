package net.ralbero.mchat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

/** Another IRC client for the tests: connects through the stand-in's TLS front and keeps every line it gets. */
public class IrcPeer implements AutoCloseable {

    /**
     * A copy-on-write list lets await iterate while the reader thread appends.
     */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final Socket socket;
    private final OutputStream out;

    public IrcPeer(String nick) throws Exception {
        socket = SSLSocketFactory.getDefault().createSocket("127.0.0.1", 6697);
        out = socket.getOutputStream();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    // The PING's argument is echoed back, so "PING :abc" is answered with "PONG
                    // :abc", before the line is stored.
                    if (line.startsWith("PING")) send("PONG" + line.substring(4));
                    received.add(line);
                }
            } catch (Exception ignored) {
                // closed
            }
        });
        reader.setDaemon(true);
        reader.start();
        send("NICK " + nick);
        send("USER " + nick + " 0 * :peer");
        await(" 001 ", 10, false);
    }

    /**
     * Synchronized so that a PONG from the reader thread and a test's line cannot interleave their
     * bytes.
     */
    public synchronized void send(String line) throws Exception {
        out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Waits up to the given seconds for a received line that contains the text, running the app meanwhile; returns it or null. */
    public String await(String text, int seconds) throws Exception {
        return await(text, seconds, true);
    }

    private String await(String text, int seconds, boolean runApp) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (System.nanoTime() < end) {
            // Earlier lines count too, so waiting again for the same text returns the old line at
            // once.
            for (String line : received) if (line.contains(text)) return line;
            // During construction the app is not run, only slept on.
            if (runApp) AppHost.run(50); else Thread.sleep(50);
        }
        return null;
    }

    @Override
    public void close() throws Exception {
        socket.close();
    }
}
