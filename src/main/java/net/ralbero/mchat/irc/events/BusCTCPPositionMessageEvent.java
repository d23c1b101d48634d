/*
 * Turns a CTCP "geo:" text into latitude and longitude, then on dispatch stores it as a
 * POSITION_MESSAGE in the query named after the sender. Parsing happens once, in the constructor,
 * and the numbers are kept in fields. Acceptance is checked only at dispatch time, using the same
 * secret, own-nick and ignore rules as the media events. There is no auto-download check and no
 * channel route.
 */
package net.ralbero.mchat.irc.events;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ralbero.mchat.irc.Client;
import net.ralbero.mchat.irc.ConversationArchive;
import net.ralbero.mchat.irc.Ignore;
import net.ralbero.mchat.irc.events.interfaces.IQueueableEvent;
import net.ralbero.mchat.irc.message.Message;

public class BusCTCPPositionMessageEvent implements IQueueableEvent {

    private final String target;
    private final String sender;
    private final String geoText;
    private final String extra;
    private final long timestamp;

    /**
     * Both coordinates stay at 0.0 when the text does not match the pattern or cannot be parsed.
     */
    private double latitude;
    private double longitude;


    public BusCTCPPositionMessageEvent(String target, String sender, String geoText, String extra, long timestamp) {
        this.target = target;
        this.sender = sender;
        this.geoText = geoText;
        this.timestamp = timestamp;
        this.extra = extra;

        // Each group needs its own comma, so comma decimals are expected. For example,
        // "geo:48,137,11,575" gives group 1 "48,137" and group 2 "11,575", which become 48.137 and
        // 11.575. "geo:48.137,11.575" has one comma, so it does not match and leaves both values
        // at 0.0.
        String regex = "geo:(.+?,.+?),(.+?,.+)";
        Pattern p = Pattern.compile(regex);
        Matcher matcher = p.matcher(geoText);

        try {
            // Each further match overwrites the earlier values, so the last "geo:" occurrence
            // wins.
            while (matcher.find()) {

                String sLat = matcher.group(1);
                sLat = sLat.replace(",", ".");
                // If latitude parses but the longitude below throws NumberFormatException, the
                // parsed latitude is kept and longitude stays 0.0.
                this.latitude = Double.parseDouble(sLat);

                String sLon = matcher.group(2);
                sLon = sLon.replace(",", ".");

                this.longitude = Double.parseDouble(sLon);
            }
        }
        catch(IllegalStateException ise) {
            Log.e("mChatView", "IllegalState" + ise.getMessage());
        }
        catch(IndexOutOfBoundsException iobe) {
            Log.e("mChatView", "IndexBounds" + iobe.getMessage());
        }
        catch(NumberFormatException nfe) {
            Log.e("mChatView", "NumberFormatException" + nfe.getMessage());
        }
        catch(NullPointerException npe) {
            Log.e("mChatView", "NullPointerException" + npe.getMessage());
        }
    }


    @Override
    public void dispatch() {
        if(isAccepted() == false) {
            return;
        }

        // Always stored as a query under the sender, even when the target is a channel.
        ConversationArchive.getInstance().addQueryCtcpPosition(getSender(), getSender(), getGeoText(), this.latitude, this.longitude, getTimestamp(), Message.TYPE_MESSAGE.POSITION_MESSAGE);
    }


    public String getGeoText() {
        return geoText;
    }


    public String getSender() {
        return sender;
    }


    public long getTimestamp() {
        return timestamp;
    }


    /**
     * Evaluated on every call against current Client state. It rejects text containing the secret,
     * text sent under the current nick, and senders whose mask is ignored.
     */
    public boolean isAccepted() {
        if(getGeoText().contains(Client.getInstance().getSecret()) == true) {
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
