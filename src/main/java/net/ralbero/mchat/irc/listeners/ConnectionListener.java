/*
 * Relays PircBotX connection lifecycle callbacks to the default greenrobot EventBus as Bus*
 * events. Each handler runs the superclass method first and then posts. Connect and disconnect
 * hand the whole PircBotX event to the bus event, while a failed attempt is cut down to its
 * exceptions and timestamp.
 */
package net.ralbero.mchat.irc.listeners;

import net.ralbero.mchat.irc.events.BusConnectAttemptFailed;
import net.ralbero.mchat.irc.events.BusConnectEvent;
import net.ralbero.mchat.irc.events.BusDisconnected;

import org.greenrobot.eventbus.EventBus;
import org.pircbotx.hooks.ListenerAdapter;
import org.pircbotx.hooks.events.ConnectAttemptFailedEvent;
import org.pircbotx.hooks.events.ConnectEvent;
import org.pircbotx.hooks.events.DisconnectEvent;

public class ConnectionListener extends ListenerAdapter
{
    @Override
    public void onConnect(ConnectEvent event) throws Exception
    {
        super.onConnect(event);
        EventBus.getDefault().post(new BusConnectEvent(event));
    }

    @Override
    public void onConnectAttemptFailed(ConnectAttemptFailedEvent event) throws Exception
    {
        super.onConnectAttemptFailed(event);
        // Failures with a null or empty getConnectExceptions() are dropped, so subscribers only see attempts that
        // carry something to report.
        if (event.getConnectExceptions() != null && !event.getConnectExceptions().isEmpty()) {
            // Only the exception collection and timestamp are copied out. Unlike connect and
            // disconnect, the PircBotX event itself is not passed on.
            EventBus.getDefault().post(new BusConnectAttemptFailed(event.getConnectExceptions(), event.getTimestamp()));
        }
    }

    @Override
    public void onDisconnect(DisconnectEvent event) throws Exception
    {
        super.onDisconnect(event);
        EventBus.getDefault().post(new BusDisconnected(event));
    }
}
