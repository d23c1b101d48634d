package net.ralbero.mchat.irc.listeners;

import net.ralbero.mchat.irc.Client;
import net.ralbero.mchat.irc.events.BusChanModeEvent;
import net.ralbero.mchat.irc.events.BusJoinEvent;
import net.ralbero.mchat.irc.events.BusKickEvent;
import net.ralbero.mchat.irc.events.BusNickAlreadyInUse;
import net.ralbero.mchat.irc.events.BusNickChangeEvent;
import net.ralbero.mchat.irc.events.BusPartEvent;
import net.ralbero.mchat.irc.events.BusQuitEvent;
import net.ralbero.mchat.irc.events.BusUserListEvent;
import net.ralbero.mchat.irc.events.BusUserModeEvent;

import org.greenrobot.eventbus.EventBus;
import org.pircbotx.UserHostmask;
import org.pircbotx.hooks.ListenerAdapter;
import org.pircbotx.hooks.events.JoinEvent;
import org.pircbotx.hooks.events.KickEvent;
import org.pircbotx.hooks.events.ModeEvent;
import org.pircbotx.hooks.events.NickAlreadyInUseEvent;
import org.pircbotx.hooks.events.NickChangeEvent;
import org.pircbotx.hooks.events.PartEvent;
import org.pircbotx.hooks.events.QuitEvent;
import org.pircbotx.hooks.events.UserListEvent;
import org.pircbotx.hooks.events.UserModeEvent;

/**
 * Relays PircBotX user and channel changes to the EventBus.
 */
public class UserChangeListener extends ListenerAdapter {

    private boolean ready = false;

    public UserChangeListener() {
        this.ready = true;
    }

    @Override
    public void onMode(ModeEvent event) {
        super.onMode(event);
        UserHostmask uH = event.U();
        // Mode changes without a source hostmask are not posted.
        if (uH != null) {
            String nick = uH.g();
            EventBus.c().l(new BusChanModeEvent(event.e().i(), nick, event.f(), event.d()));
        }
    }

    @Override
    public void onNickAlreadyInUse(NickAlreadyInUseEvent event) {
        super.onNickAlreadyInUse(event);
        EventBus.c().l(new BusNickAlreadyInUse(event.f()));
    }

    @Override
    public void onNickChange(NickChangeEvent event) {
        super.onNickChange(event);
        // Nick changes and quits carry no channel, so the Client's full channel list is attached
        // and subscribers decide which channels are affected.
        EventBus.c().l(new BusNickChangeEvent(Client.getInstance().getChannelNames(), event.f(), event.e(), event.d()));
    }
    @Override
    public void onPart(PartEvent event) {
        super.onPart(event);
        EventBus.c().l(new BusPartEvent(event.h(), event.U().g(), event.d()));
    }

    @Override
    public void onQuit(QuitEvent event) {
        super.onQuit(event);
        EventBus.c().l(new BusQuitEvent(Client.getInstance().getChannelNames(), event.U().g(), event.d()));
    }

    @Override
    public void onUserList(UserListEvent event) {
        super.onUserList(event);
        EventBus.c().l(new BusUserListEvent(event.e().i()));
    }

    @Override
    public void onUserMode(UserModeEvent event) {
        super.onUserMode(event);
        EventBus.c().l(new BusUserModeEvent(event.i().g(), event.e(), event.d()));
    }

    @Override
    public void onJoin(JoinEvent event) {
        super.onJoin(event);
        EventBus.c().l(new BusJoinEvent(event.e().i(), event.U().g(), event.d()));
    }

    @Override
    public void onKick(KickEvent event) {
        super.onKick(event);
        // The order is channel, source nick, kicked nick, then f() and d().
        EventBus.c().l(new BusKickEvent(event.e().i(),
            /* source */ event.U().g(),
            /* target */ event.h().g(),
            event.f(),
            event.d()));
    }
}
