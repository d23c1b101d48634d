package net.ralbero.mchat.irc.listeners;

import net.ralbero.mchat.irc.events.BusConnectAttemptFailed;
import net.ralbero.mchat.irc.events.BusConnectEvent;
import net.ralbero.mchat.irc.events.BusDisconnected;

import org.greenrobot.eventbus.EventBus;
import org.pircbotx.hooks.ListenerAdapter;
import org.pircbotx.hooks.events.ConnectAttemptFailedEvent;
import org.pircbotx.hooks.events.ConnectEvent;
import org.pircbotx.hooks.events.DisconnectEvent;

/**
 * Relays PircBotX connection lifecycle callbacks onto the app's EventBus as Bus* events.
 */
public class ConnectionListener extends ListenerAdapter
{
    @Override
    public void onConnect(ConnectEvent event)
    {
        super.onConnect(event);
        EventBus.c().l(new BusConnectEvent(event));
    }

    @Override
    public void onConnectAttemptFailed(ConnectAttemptFailedEvent event)
    {
        super.onConnectAttemptFailed(event);
        // Failures with a null or empty e() are dropped, so subscribers only see attempts that
        // carry something to report.
        if (event.e() != null && !event.e().isEmpty()) {
            EventBus.c().l(new BusConnectAttemptFailed(event.e(), event.d()));
        }
    }

    @Override
    public void onDisconnect(DisconnectEvent event)
    {
        super.onDisconnect(event);
        EventBus.c().l(new BusDisconnected(event));
    }
}
