/*
 * Handles a video shared through CTCP and, on dispatch, files it as a VIDEO_MESSAGE in the query
 * named after the sender. dispatch first requires isAccepted, which checks the secret string, the
 * current nick and the ignore list anew on each call. It then requires the auto-download
 * preference, where a value of 1 also needs Wi-Fi. Unlike the image event, there is no channel
 * branch: the target does not affect where the video is stored.
 */
package net.ralbero.mchat.irc.events;

import net.ralbero.mchat.PreferenceArchive;
import net.ralbero.mchat.irc.Client;
import net.ralbero.mchat.irc.ConversationArchive;
import net.ralbero.mchat.irc.Ignore;
import net.ralbero.mchat.irc.events.interfaces.IQueueableEvent;
import net.ralbero.mchat.irc.message.Message;
import net.ralbero.mchat.util.ConnectionChecker;

public class BusCTCPVideoMessageEvent implements IQueueableEvent {

    private final String target;
    private final String sender;
    private final String content;
    private final String extra;
    private final long timestamp;

    public BusCTCPVideoMessageEvent(String target, String sender, String content, String extra, long timestamp) {
        this.target = target;
        this.sender = sender;
        this.content = content;
        this.timestamp = timestamp;
        this.extra = extra;
    }


    /**
     * 0 always allows, 1 allows only when ConnectionChecker.isWifiConnected is true, and other values
     * block.
     */
    private boolean isAllowedByPreferences() {
        if(PreferenceArchive.getInstance().getAutoDownload() == 0) {
            return true;
        }
        else if(PreferenceArchive.getInstance().getAutoDownload() == 1) {
            return ConnectionChecker.isWifiConnected();
        }

        return false;
    }


    @Override
    public void dispatch() {
        // Acceptance comes first, so the connectivity check is skipped for rejected videos.
        if(isAccepted() == false) {
            return;
        }

        if(isAllowedByPreferences() == false) {
            return;
        }

        // The sender is both the conversation and the author, so a video sent to a channel still
        // lands in the sender's query.
        ConversationArchive.getInstance().addQueryCtcpMedia(getSender(), getSender(), getContent(), getTimestamp(), Message.TYPE_MESSAGE.VIDEO_MESSAGE);
    }


    public String getContent() {
        return content;
    }


    public String getSender() {
        return sender;
    }


    public long getTimestamp() {
        return timestamp;
    }


    /**
     * Returns false for content containing the Client secret, for the current nick as sender, or
     * when getMask(sender, 2) is on the ignore list.
     */
    public boolean isAccepted() {

        // TODO should we also destroy the url by using StringUtils.replaceOnce(...)

        if(getContent().contains(Client.getInstance().getSecret()) == true) {
            return false;
        }

        String sender = getSender();

        if(sender.equals(Client.getInstance().getCurrentNick())) {
            return false;
        }
        else {
            // check whether the sender is beeing ignored
            // convert nick to mask in order to match the pattern
            String mask = Client.getInstance().getMask(sender, 2);
            if (Ignore.getInstance().isIgnored(mask)) {
                return false;
            }
        }

        return true;
    }
}
