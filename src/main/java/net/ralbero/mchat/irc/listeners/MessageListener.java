package net.ralbero.mchat.irc.listeners;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.ralbero.mchat.irc.Client;
import net.ralbero.mchat.irc.events.BusActionEvent;
import net.ralbero.mchat.irc.events.BusCTCPImageMessageEvent;
import net.ralbero.mchat.irc.events.BusCTCPPositionMessageEvent;
import net.ralbero.mchat.irc.events.BusCTCPVideoMessageEvent;
import net.ralbero.mchat.irc.events.BusCTCPVoiceMessageEvent;
import net.ralbero.mchat.irc.events.BusIdentifyMessageEvent;
import net.ralbero.mchat.irc.events.BusMessageEvent;
import net.ralbero.mchat.irc.events.BusNoticeMessageEvent;
import net.ralbero.mchat.irc.events.BusPrivateMessageEvent;
import net.ralbero.mchat.irc.events.BusRawEvent;
import net.ralbero.mchat.irc.events.BusTopicEvent;
import net.ralbero.mchat.irc.message.Message;

import org.greenrobot.eventbus.EventBus;
import org.pircbotx.Channel;
import org.pircbotx.User;
import org.pircbotx.UserChannelDao;
import org.pircbotx.Utils;
import org.pircbotx.hooks.ListenerAdapter;
import org.pircbotx.hooks.events.ActionEvent;
import org.pircbotx.hooks.events.ImageMessageEvent;
import org.pircbotx.hooks.events.MessageEvent;
import org.pircbotx.hooks.events.NickAlreadyInUseEvent;
import org.pircbotx.hooks.events.NoticeEvent;
import org.pircbotx.hooks.events.PositionMessageEvent;
import org.pircbotx.hooks.events.PrivateMessageEvent;
import org.pircbotx.hooks.events.ServerResponseEvent;
import org.pircbotx.hooks.events.TopicEvent;
import org.pircbotx.hooks.events.UnknownEvent;
import org.pircbotx.hooks.events.VideoMessageEvent;
import org.pircbotx.hooks.events.VoiceMessageEvent;

/**
 * Turns PircBotX message callbacks into Bus* events; media messages pass only when they carry a
 * storage link with a signature.
 */
public class MessageListener extends ListenerAdapter {

    private final String minioUrlPrefix = "https://storage.example/";
    private final String appUrlPrefix = "https://chat.example/";
    private boolean ready = false;

    public MessageListener() {
        this.ready = true;
    }

    @Override
    public void onMessage(MessageEvent event) throws Exception {
        super.onMessage(event);
        EventBus.getDefault().post(new BusMessageEvent(event.getChannel().getName(),event.getUserHostmask().getNick(),event.getMessage(),event.getTimestamp()));
    }

    @Override
    public void onNickAlreadyInUse(NickAlreadyInUseEvent event) throws Exception {
        super.onNickAlreadyInUse(event);
    }

    @Override
    public void onNotice(NoticeEvent event) throws Exception {
        super.onNotice(event);
        // The identify event is posted in addition to the ordinary notice, not instead of it,
        // unless getChannel() is set below.
        if ((event.getUserHostmask().getNick().equals("NickServ")) && event.getMessage().contains("This nickname is registered and protected"))
            EventBus.getDefault().post(new BusIdentifyMessageEvent(event.getUserHostmask().getNick(),event.getMessage(),event.getTimestamp()));

        // Notices with a non-null getChannel() stop here and never reach BusNoticeMessageEvent.
        if (event.getChannel() != null)
            return;

        EventBus.getDefault().post(new BusNoticeMessageEvent(event.getUserHostmask().getNick(),event.getMessage(),event.getTimestamp()));
    }

    public void onPositionMessage(PositionMessageEvent event) {
        EventBus.getDefault().post(new BusCTCPPositionMessageEvent(event.getNick(), event.getNick(), event.getMessage(), Message.TYPE_MESSAGE.POSITION_MESSAGE.name(), event.getTimestamp()));
    }

    @Override
    public void onPrivateMessage(PrivateMessageEvent event) throws Exception {
        super.onPrivateMessage(event);
        EventBus.getDefault().post(new BusPrivateMessageEvent(event.getUserHostmask().getNick(),event.getMessage(),event.getTimestamp()));
    }

    @Override
    public void onServerResponse(ServerResponseEvent event) throws Exception {
        super.onServerResponse(event);
        Log.d("mChat", "ServerResponse code=" + event.getCode() + " raw=" + event.getRawLine());
        // A 421 reply naming EXTJWT is consumed here and reported to the Client as a null token;
        // every other reply goes on as a raw event.
        if (event.getCode() == 421) {
            // unknown command reply for EXTJWT: no token available
            List<?> tokens = event.getParsedResponse();
            // tokens.get(1) must be a String, otherwise the cast throws; a list shorter than two
            // is skipped.
            if (tokens != null && tokens.size() >= 2 && ((String) tokens.get(1)).toUpperCase().equals("EXTJWT")) {
                Client.getInstance().notifyCallbacks(null);
                return;
            }
        }
        // Let's try to fall through if we didn't handle it here
        EventBus.getDefault().post(new BusRawEvent(event, System.currentTimeMillis()));
    }

    @Override
    public void onAction(ActionEvent event) throws Exception {
        super.onAction(event);

        // no channel means a private action
        boolean pvt= event.getChannel() == null;
        // For a private action the sender's nick stands in as the channel name, so both arguments
        // are the same nick.
        EventBus.getDefault().post(new BusActionEvent(pvt ? event.getUserHostmask().getNick() : event.getChannel().getName(),
                event.getUserHostmask().getNick(),event.getMessage(),event.getTimestamp(),
                pvt ));
    }

    @Override
    public void onTopic(TopicEvent event) throws Exception {
        super.onTopic(event);
        EventBus.getDefault().post(new BusTopicEvent(event.getChannel().getName(),event.getTopic(),event.getDate()));
    }



    @Override
    public void onUnknown(UnknownEvent event) throws Exception {
        super.onUnknown(event);
        String rawline = event.getLine();
        // PircBotX 2.1 gives only the line: split it as its InputParser does (":source", command, params)
        List<String> parsedLine = new ArrayList<>(Utils.tokenizeLine(rawline));
        String source = parsedLine.get(0).startsWith(":") ? parsedLine.remove(0).substring(1) : "";
        String cmd = parsedLine.isEmpty() ? "" : parsedLine.remove(0);
        Log.d("mChat", "UnknownEvent command=" + cmd + " line=" + rawline + " parsedLine=" + parsedLine);
        // Only EXTJWT and the media CTCP requests are handled; other unknown commands are logged and
        // dropped without posting anything.
        if ("EXTJWT".equalsIgnoreCase(cmd)) {
            // try to get tokens from parsed line if available
            List<String> tokens = parsedLine; // may be null
            // The token is taken from the third element; with fewer than three elements no
            // callback is made at all.
            if (tokens != null && tokens.size() >= 3) {
                String token = tokens.get(2);
                // Notify Client callback instead of posting event
                Client.getInstance().notifyCallbacks(token);
            }
        }
        // The network's media CTCP requests (Client.sendTypedMessage): PRIVMSG <target> :\u0001TYPE text\u0001
        else if ("PRIVMSG".equals(cmd) && parsedLine.size() >= 2 && parsedLine.get(1).startsWith("\u0001") && parsedLine.get(1).endsWith("\u0001")) {
            String request = parsedLine.get(1).substring(1, parsedLine.get(1).length() - 1);
            int space = request.indexOf(' ');
            String type = space == -1 ? request : request.substring(0, space);
            String text = space == -1 ? "" : request.substring(space + 1);
            String nick = source.contains("!") ? source.substring(0, source.indexOf('!')) : source;
            String target = parsedLine.get(0);
            UserChannelDao<User, Channel> dao = event.getBot().getUserChannelDao();
            Channel channel = dao.containsChannel(target) ? dao.getChannel(target) : null;

            if (Message.TYPE_MESSAGE.IMAGE_MESSAGE.name().equals(type))
                onImageMessage(new ImageMessageEvent(channel, nick, text, event.getTimestamp()));
            else if (Message.TYPE_MESSAGE.VIDEO_MESSAGE.name().equals(type))
                onVideoMessage(new VideoMessageEvent(channel, nick, text, event.getTimestamp()));
            else if (Message.TYPE_MESSAGE.VOICE_MESSAGE.name().equals(type))
                onVoiceMessage(new VoiceMessageEvent(channel, nick, text, event.getTimestamp()));
            else if (Message.TYPE_MESSAGE.POSITION_MESSAGE.name().equals(type))
                onPositionMessage(new PositionMessageEvent(channel, nick, text, event.getTimestamp()));
        }
    }

    public void onVideoMessage(VideoMessageEvent event) {
        // Messages starting with neither prefix are ignored.
        if (!event.getMessage().startsWith(minioUrlPrefix) && !event.getMessage().startsWith(appUrlPrefix))
            return;

        String urlFixed = event.getMessage().replace(appUrlPrefix, minioUrlPrefix);
        // Only presigned links, those containing X-Amz-Signature, are forwarded.
        if (!urlFixed.contains("X-Amz-Signature"))
            return;

        EventBus.getDefault().post(new BusCTCPVideoMessageEvent(event.getNick(), event.getNick(), urlFixed, Message.TYPE_MESSAGE.VIDEO_MESSAGE.name(), event.getTimestamp()));
    }

    public void onVoiceMessage(VoiceMessageEvent event) {
        if (!event.getMessage().startsWith(minioUrlPrefix) && !event.getMessage().startsWith(appUrlPrefix))
            return;

        String urlFixed = event.getMessage().replace(appUrlPrefix, minioUrlPrefix);
        if (!urlFixed.contains("X-Amz-Signature"))
            return;

        EventBus.getDefault().post(new BusCTCPVoiceMessageEvent(event.getNick(), event.getNick(), urlFixed, Message.TYPE_MESSAGE.VOICE_MESSAGE.name(), event.getTimestamp()));
    }

    public void onImageMessage(ImageMessageEvent event) {
        if (!event.getMessage().startsWith(minioUrlPrefix) && !event.getMessage().startsWith(appUrlPrefix))
            return;

        // With no channel, the sender's nick is used as the channel name, as for private messages.
        String chan = event.getChannel() != null ? event.getChannel().getName() : event.getNick();
        String urlFixed = event.getMessage().replace(appUrlPrefix, minioUrlPrefix);
        if (!urlFixed.contains("X-Amz-Signature"))
            return;

        EventBus.getDefault().post(new BusCTCPImageMessageEvent(chan, event.getNick(), urlFixed, Message.TYPE_MESSAGE.IMAGE_MESSAGE.name(), event.getTimestamp()));
    }
}
