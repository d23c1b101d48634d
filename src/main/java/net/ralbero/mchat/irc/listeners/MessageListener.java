package net.ralbero.mchat.irc.listeners;

import android.util.Log;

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
    public void onMessage(MessageEvent event) {
        super.onMessage(event);
        EventBus.c().l(new BusMessageEvent(event.e().i(),event.U().g(),event.getMessage(),event.d()));
    }

    @Override
    public void onNickAlreadyInUse(NickAlreadyInUseEvent event) {
        super.onNickAlreadyInUse(event);
    }

    @Override
    public void onNotice(NoticeEvent event) {
        super.onNotice(event);
        // The identify event is posted in addition to the ordinary notice, not instead of it,
        // unless e() is set below.
        if ((((NoticeEvent)event).U().g().equals("NickServ")) && ((NoticeEvent)event).getMessage().contains("This nickname is registered and protected"))
            EventBus.c().l(new BusIdentifyMessageEvent(event.U().g(),event.getMessage(),event.d()));

        // Notices with a non-null e() stop here and never reach BusNoticeMessageEvent.
        if (event.e() != null)
            return;

        EventBus.c().l(new BusNoticeMessageEvent(event.U().g(),event.getMessage(),event.d()));
    }

    @Override
    public void M(PositionMessageEvent event) {
        super.M(event);
        EventBus.c().l(new BusCTCPPositionMessageEvent(event.e(), event.e(), event.getMessage(), Message.TYPE_MESSAGE.POSITION_MESSAGE.name(), event.d()));
    }

    @Override
    public void onPrivateMessage(PrivateMessageEvent event) {
        super.onPrivateMessage(event);
        EventBus.c().l(new BusPrivateMessageEvent(event.U().g(),event.getMessage(),event.d()));
    }

    @Override
    public void onServerResponse(ServerResponseEvent event) {
        super.onServerResponse(event);
        Log.d("mChat", "ServerResponse code=" + event.e() + " raw=" + event.g());
        // A 421 reply naming EXTJWT is consumed here and reported to the Client as a null token;
        // every other reply goes on as a raw event.
        if (event.e() == 421) {
            // unknown command reply for EXTJWT: no token available
            List<?> tokens = event.f();
            // tokens.get(1) must be a String, otherwise the cast throws; a list shorter than two
            // is skipped.
            if (tokens != null && tokens.size() >= 2 && ((String) tokens.get(1)).toUpperCase().equals("EXTJWT")) {
                Client.getInstance().notifyCallbacks(null);
                return;
            }
        }
        // Let's try to fall through if we didn't handle it here
        EventBus.c().l(new BusRawEvent(event, System.currentTimeMillis()));
    }

    @Override
    public void onAction(ActionEvent event) {
        super.onAction(event);

        // no channel means a private action
        boolean pvt= (((ActionEvent)event).f() == null) ? true : false;
        // For a private action the sender's nick stands in as the channel name, so both arguments
        // are the same nick.
        EventBus.c().l(new BusActionEvent(((pvt)) ? event.U().g() : event.f().i(),
                event.U().g(),event.getMessage(),event.d(),
                pvt ));
    }

    @Override
    public void onTopic(TopicEvent event) {
        super.onTopic(event);
        EventBus.c().l(new BusTopicEvent(event.e().i(),event.h(),event.f()));
    }



    @Override
    public void onUnknown(UnknownEvent event) {
        super.onUnknown(event);
        String cmd = event.e();
        String rawline = event.f();
        Log.d("mChat", "UnknownEvent command=" + cmd + " line=" + rawline + " parsedLine=" + event.h());
        // Only EXTJWT is handled; other unknown commands are logged and dropped without posting
        // anything.
        if ("EXTJWT".equalsIgnoreCase(cmd)) {
            // try to get tokens from parsed line if available
            List<String> tokens = (List<String>) event.h(); // may be null
            // The token is taken from the third element; with fewer than three elements no
            // callback is made at all.
            if (tokens != null && tokens.size() >= 3) {
                String token = tokens.get(2);
                // Notify Client callback instead of posting event
                Client.getInstance().notifyCallbacks(token);
            }
        }
    }

    @Override
    public void r0(VideoMessageEvent event) {
        super.r0(event);
        // Messages mentioning neither prefix are ignored.
        if (!event.getMessage().contains(minioUrlPrefix) && !event.getMessage().contains(appUrlPrefix))
            return;

        String urlFixed = event.getMessage().replace(appUrlPrefix, minioUrlPrefix);
        // Only presigned links, those containing X-Amz-Signature, are forwarded.
        if (!urlFixed.contains("X-Amz-Signature"))
            return;

        EventBus.c().l(new BusCTCPVideoMessageEvent(event.e(), event.e(), urlFixed, Message.TYPE_MESSAGE.VIDEO_MESSAGE.name(), event.d()));
    }

    @Override
    public void t0(VoiceMessageEvent event) {
        super.t0(event);
        if (!event.getMessage().contains(minioUrlPrefix) && !event.getMessage().contains(appUrlPrefix))
            return;

        String urlFixed = event.getMessage().replace(appUrlPrefix, minioUrlPrefix);
        if (!urlFixed.contains("X-Amz-Signature"))
            return;

        EventBus.c().l(new BusCTCPVoiceMessageEvent(event.e(), event.e(), urlFixed, Message.TYPE_MESSAGE.VOICE_MESSAGE.name(), event.d()));
    }

    @Override
    public void u(ImageMessageEvent event) {
        super.u(event);
        if (!event.getMessage().contains(minioUrlPrefix) && !event.getMessage().contains(appUrlPrefix))
            return;

        // With no channel, f() is used as the channel name, as for private messages.
        String chan = event.e() != null ? event.e().i() : event.f();
        String urlFixed = event.getMessage().replace(appUrlPrefix, minioUrlPrefix);
        if (!urlFixed.contains("X-Amz-Signature"))
            return;

        EventBus.c().l(new BusCTCPImageMessageEvent(chan, event.f(), urlFixed, Message.TYPE_MESSAGE.IMAGE_MESSAGE.name(), event.d()));
    }
}
