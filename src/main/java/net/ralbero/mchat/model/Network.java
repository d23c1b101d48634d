/*
 * Holds a server host, a port and an optional main channel. The two-argument constructor leaves
 * the channel null, and nothing can change the values after construction.
 */
package net.ralbero.mchat.model;

public class Network {
    private String server;
    private int port;
    private String mainChannel;

    public Network(String server, int port) {
        this.server = server;
        this.port = port;
    }

    public Network(String server, int port, String mainChannel) {
        this(server, port);
        this.mainChannel = mainChannel;
    }

    public String getMainChannel() {
        return mainChannel;
    }

    public int getPort() {
        return port;
    }

    public String getServer() {
        return server;
    }
}
