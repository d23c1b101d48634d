/*
 * Forwards PircBotX user and channel membership callbacks (modes, nick changes, joins, parts,
 * quits, kicks and user lists) to the default EventBus as Bus* events. Each handler calls the
 * superclass method first. It then copies nicks, channel names, mode strings and timestamps out of
 * the PircBotX event, so subscribers receive plain values. Nick changes and quits carry the
 * Client's channel names instead of a single channel, because neither IRC event names a channel.
 */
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

public class UserChangeListener extends ListenerAdapter {

    private boolean ready = false;

    public UserChangeListener() {
        this.ready = true;
    }

    @Override
    public void onMode(ModeEvent event) throws Exception {
        super.onMode(event);
        UserHostmask source = event.getUserHostmask();
        // Mode changes with no source hostmask are dropped. Otherwise the channel name, the
        // setter's nick and the mode string are posted.
        if (source != null) {
            String nick = source.getNick();
            EventBus.getDefault().post(new BusChanModeEvent(event.getChannel().getName(), nick, event.getMode(), event.getTimestamp()));
        }
    }

    @Override
    public void onNickAlreadyInUse(NickAlreadyInUseEvent event) throws Exception {
        super.onNickAlreadyInUse(event);
        // In this code only this handler posts BusNickAlreadyInUse; MessageListener's override of
        // the same callback posts nothing.
        EventBus.getDefault().post(new BusNickAlreadyInUse(event.getUsedNick()));
    }

    @Override
    public void onNickChange(NickChangeEvent event) throws Exception {
        super.onNickChange(event);
        // A nick change names no channel, so it is sent with the channel names the Client reports
        // at this moment.
        EventBus.getDefault().post(new BusNickChangeEvent(Client.getInstance().getChannelNames(), event.getOldNick(), event.getNewNick(), event.getTimestamp()));
    }
    @Override
    public void onPart(PartEvent event) throws Exception {
        super.onPart(event);
        EventBus.getDefault().post(new BusPartEvent(event.getChannel().getName(), event.getUserHostmask().getNick(), event.getTimestamp()));
    }

    @Override
    public void onQuit(QuitEvent event) throws Exception {
        super.onQuit(event);
        // As with nick changes, the quit is paired with the Client's channel names rather than any
        // channel taken from the event.
        EventBus.getDefault().post(new BusQuitEvent(Client.getInstance().getChannelNames(), event.getUserHostmask().getNick(), event.getTimestamp()));
    }

    @Override
    public void onUserList(UserListEvent event) throws Exception {
        super.onUserList(event);
        // Only the channel name is posted; the user list itself is not copied into the bus event.
        EventBus.getDefault().post(new BusUserListEvent(event.getChannel().getName()));
    }

    @Override
    public void onUserMode(UserModeEvent event) throws Exception {
        super.onUserMode(event);
        // User modes are posted with the nick of whoever set them and the mode string, and carry
        // no channel.
        EventBus.getDefault().post(new BusUserModeEvent(event.getUserHostmask().getNick(), event.getMode(), event.getTimestamp()));
    }

    @Override
    public void onJoin(JoinEvent event) throws Exception {
        super.onJoin(event);
        EventBus.getDefault().post(new BusJoinEvent(event.getChannel().getName(), event.getUserHostmask().getNick(), event.getTimestamp()));
    }

    @Override
    public void onKick(KickEvent event) throws Exception {
        super.onKick(event);
        // The order is channel, source nick, kicked nick, then reason and timestamp.
        EventBus.getDefault().post(new BusKickEvent(event.getChannel().getName(),
            /* source */ event.getUserHostmask().getNick(),
            /* target */ event.getRecipientHostmask().getNick(),
            event.getReason(),
            event.getTimestamp()));
    }
}
