/*
 * Holds one chat line: its text, sender, channel and timestamp, plus an optional kind from
 * TYPE_MESSAGE and an extra string. The three constructors chain, and each sets one more field
 * than the one it calls. So type stays null and extra stays empty when the shorter forms are used.
 * A shared static colors table sits alongside the message data.
 */
package net.ralbero.mchat.irc.message;

public class Message {
    private final String sender;

    private final String text;
    private final long timestamp;
    private TYPE_MESSAGE type; // optional
    private String channel;
    private String extra = ""; // for extra info

    /**
     * Sixteen int entries, looked up by position 0 to 15 as the trailing comments number them.
     */
    public static final int[] colors = new int[] {
            0xFF_FF_FF_FF, // 0 white
            0xFF_FF_FF_00, // 1
            0xFF_FF_00_FF, // 2
            0xFF_FF_00_00, // 3
            0xFF_C0_C0_C0, // 4
            0xFF_80_80_80, // 5
            0xFF_80_80_00, // 6
            0xFF_C0_40_C0, // 7
            0xFF_C0_40_40, // 8
            0xFF_00_FF_FF, // 9
            0xFF_80_FF_80, // 10
            0xFF_00_80_80, // 11
            0xFF_00_80_00, // 12
            0xFF_84_84_FF, // 13
            0xFF_60_60_D0, // 14
            0xFF_00_00_00  // 15
    };

    public String getExtra() { return this.extra; }
    public String getSender() {
        return sender;
    }
    public String getText() {
        return text;
    }
    public TYPE_MESSAGE getType() {
        return type;
    }
    public String getChannel() {
        return channel;
    }
    public long getTimestamp() { return this.timestamp; }

    public Message(String text, String sender, String channel, long timestamp) {
        this.channel=channel;
        this.sender = sender;
        this.text = text;
        this.timestamp=timestamp;
    }

    public Message(String text, String sender, String channel, long timestamp,TYPE_MESSAGE type) {
        this(text,sender,channel, timestamp);
        this.type=type;
    }

    public Message(String text, String sender, String channel, long timestamp,TYPE_MESSAGE type,String extra) {
        this(text,sender,channel, timestamp, type);
        this.extra=extra;
    }

    /**
     * MessageListener compares the name() of the four media constants with the CTCP type string.
     * Renaming VOICE_MESSAGE, IMAGE_MESSAGE, VIDEO_MESSAGE or POSITION_MESSAGE therefore changes
     * which incoming requests are matched.
     */
    public enum TYPE_MESSAGE {
        AWAY, CHANNEL, QUERY, ACTION, NOTICE, SNOTICE,
        JOIN, PART, QUIT, KICK, BAN, NICKCHANGE,
        INFO, MISC, UMODE, CMODE, COMMAND, TOPIC, CLONES,
        WHOIS, WHOWAS, HIGHLIGHT, COMMANDS_LIST,VOICE_MESSAGE, IMAGE_MESSAGE, VIDEO_MESSAGE, POSITION_MESSAGE,
        INFO_ROULETTE, INFO_RADAR
    }

}
