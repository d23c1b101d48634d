/*
 * Runs as an Android service that connects the IRC client, receives bus events, and for each event
 * decides whether to dispatch it to the chat screen at once or to hold it in a shared queue and
 * raise a notification. The service tests whether the screen is active by sending a local
 * broadcast. Per-conversation scroll state, kept from scroll events, decides whether an event may
 * be shown immediately, and the queue is drained when the screen resumes or a conversation scrolls
 * back to the bottom. Text typed in the editor returns through the bus and is routed to channel,
 * query, media or local command handling, each of which archives the conversation before posting a
 * message to the main thread. Start commands enter the foreground with a status notification and
 * then either connect or open setup screens, while destroying the service quits the client and
 * resets the shared singletons.
 */
package net.ralbero.mchat.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.NotificationChannel;
import com.google.common.base.CharMatcher;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSortedSet;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.ralbero.mchat.PreferenceArchive;
import net.ralbero.mchat.R;
import net.ralbero.mchat.events.BusScrollEvent;
import net.ralbero.mchat.events.BusUnreadMessage;
import net.ralbero.mchat.irc.Channel;
import net.ralbero.mchat.irc.Client;
import net.ralbero.mchat.irc.Conversation;
import net.ralbero.mchat.irc.ConversationArchive;
import net.ralbero.mchat.irc.Ignore;
import net.ralbero.mchat.irc.Query;
import net.ralbero.mchat.irc.command.Command;
import net.ralbero.mchat.irc.events.BusActionEvent;
import net.ralbero.mchat.irc.events.BusActivityResumedEvent;
import net.ralbero.mchat.irc.events.BusCTCPImageMessageEvent;
import net.ralbero.mchat.irc.events.BusCTCPMediaMessage;
import net.ralbero.mchat.irc.events.BusCTCPPositionMessageEvent;
import net.ralbero.mchat.irc.events.BusCTCPVideoMessageEvent;
import net.ralbero.mchat.irc.events.BusCTCPVoiceMessageEvent;
import net.ralbero.mchat.irc.events.BusChanModeEvent;
import net.ralbero.mchat.irc.events.BusChannelMessage;
import net.ralbero.mchat.irc.events.BusCommandMessage;
import net.ralbero.mchat.irc.events.BusConnectAttemptFailed;
import net.ralbero.mchat.irc.events.BusConnectingEvent;
import net.ralbero.mchat.irc.events.BusDisconnected;
import net.ralbero.mchat.irc.events.BusEditorActionEvent;
import net.ralbero.mchat.irc.events.BusEditorMediaMessageEvent;
import net.ralbero.mchat.irc.events.BusEditorPositionMessageEvent;
import net.ralbero.mchat.irc.events.BusExitEvent;
import net.ralbero.mchat.irc.events.BusIdentifyMessageEvent;
import net.ralbero.mchat.irc.events.BusIgnoreEvent;
import net.ralbero.mchat.irc.events.BusInfoMessage;
import net.ralbero.mchat.irc.events.BusJoinEvent;
import net.ralbero.mchat.irc.events.BusKickEvent;
import net.ralbero.mchat.irc.events.BusMessageEvent;
import net.ralbero.mchat.irc.events.BusNickChangeEvent;
import net.ralbero.mchat.irc.events.BusNoticeMessageEvent;
import net.ralbero.mchat.irc.events.BusPartEvent;
import net.ralbero.mchat.irc.events.BusPrivateMessage;
import net.ralbero.mchat.irc.events.BusPrivateMessageEvent;
import net.ralbero.mchat.irc.events.BusQuitEvent;
import net.ralbero.mchat.irc.events.BusRadarMatchFound;
import net.ralbero.mchat.irc.events.BusRawEvent;
import net.ralbero.mchat.irc.events.BusRouletteResult;
import net.ralbero.mchat.irc.events.BusTopicEvent;
import net.ralbero.mchat.irc.events.BusUserListEvent;
import net.ralbero.mchat.irc.events.BusUserModeEvent;
import net.ralbero.mchat.irc.events.GenericEvent;
import net.ralbero.mchat.irc.events.MyQueue;
import net.ralbero.mchat.irc.events.interfaces.IQueueableEvent;
import net.ralbero.mchat.irc.message.Message;
import net.ralbero.mchat.util.AeSimpleSHA1;
import net.ralbero.mchat.util.Installation;
import net.ralbero.mchat.util.Nickname;
import net.ralbero.mchat.util.RealnameParser;
import net.ralbero.mchat.view.IntroActivity;
import net.ralbero.mchat.view.PreferencesActivity;
import net.ralbero.mchat.view.mChatView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.pircbotx.Colors;
import org.pircbotx.UserLevel;
import org.pircbotx.exception.DaoException;

public class ClientService extends android.app.Service
{
    /**
     * Maps a conversation or server name, lower-cased with the default locale, to a Boolean that
     * is true while that conversation is scrolled to the bottom; a name with no entry is treated
     * as being at the bottom.
     */
    private ConcurrentHashMap scrollStates = new ConcurrentHashMap();

    /**
     * Post an action to a query or a channel, unless the sender is ignored.
     * @param channelName Name of the channel or query.
     * @param fromNick Name of the user who sent the message.
     * @param action The action to send.
     */
    private void sendAction(final String channelName, final String fromNick,
                            final String action, final long timestamp)
    {
        // A name without a leading '#' is taken as a query, so '#lobby' goes to postChannelMessage
        // and 'guest' to postPrivateMessage, both tagged as ACTION.
        boolean isQuery = !channelName.startsWith("#");
        String mask = Client.getInstance().getMask(fromNick, 2);

        // The ignore check runs before anything is archived, so an ignored sender's action neither
        // creates a conversation nor posts a message.
        if (Ignore.getInstance().isIgnored(mask))
            return;

        if (isQuery)
            postPrivateMessage(channelName, fromNick, action, timestamp, Message.TYPE_MESSAGE.ACTION);
        else
            postChannelMessage(channelName, fromNick, action, timestamp, Message.TYPE_MESSAGE.ACTION);
    }

    private void postMediaMessage(final String channelName, final String fromNick, final String mediaURL,
                                  final long timestamp, final Message.TYPE_MESSAGE type)
    {
        // Unlike the channel and private paths, a missing conversation here is built by prefix, a
        // Channel for '#' names and a Query otherwise, so media works in either kind.
        Conversation channel = ConversationArchive.getInstance().findConversation(channelName);

        if (channel == null)
        {
            if (channelName.startsWith("#"))
                channel = new Channel(channelName);
            else
                channel = new Query(channelName);
        }

        // The conversation is archived before the runnable is posted, so it is already in the
        // archive when the main thread handles the message.
        ConversationArchive.getInstance().addConversation(channel);

        // The media URL is stored as the message text without stripping IRC formatting, and the
        // sender fills both name fields of the Message.
        Message message = new Message(mediaURL, fromNick, fromNick, timestamp, type);
        // The Handler is bound to the main looper, so the message and its bus event reach the UI
        // thread whichever thread called this method.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new MessageRunnable<>(channelName, message, fromNick,
                new BusCTCPMediaMessage(channelName, fromNick, mediaURL, type, timestamp)));
    }

    /**
     * Posts a channel message to the UI, together with the sender's level in the channel.
     */
    private void postChannelMessage(final String destination, final String fromNick,
                                    final String message, final long timestamp,
                                    final Message.TYPE_MESSAGE type)
    {
        Channel channel;

        // The lookup result is cast to Channel, so this path expects destination to name a
        // channel; if the channel is missing, it is created and archived.
        channel = (Channel) ConversationArchive.getInstance().findConversation(destination);

        if (channel == null)
            channel = new Channel(destination);

        ConversationArchive.getInstance().addConversation(channel);

        // Colors.removeFormattingAndColors drops IRC colour and formatting control codes, and the
        // stripped text goes into both the stored Message and the bus event.
        String parsedMessage = Colors.removeFormattingAndColors(message);
        // The sender's prefix symbol comes from getUserLevel and is an empty string when the
        // client has no level for that nick in this channel.
        String level = getUserLevel(fromNick, destination);

        Message messageData = new Message(parsedMessage, fromNick, fromNick, timestamp, type, level);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new MessageRunnable<>(destination, messageData, fromNick,
                new BusChannelMessage(destination, fromNick, parsedMessage, timestamp)));
    }

    /**
     * Process a local command
     */
    private void handleCommand(final String channelName, final String fromNick, final String message, final long timestamp, final Message.TYPE_MESSAGE type)
    {
        String command = null;

        // An IndexOutOfBoundsException from extractCommand counts as "no command", so the text is
        // dropped silently; unknown command words are dropped by the isCommand check below.
        try
        {
            command = Command.getInstance().extractCommand(message);
        }
        catch (IndexOutOfBoundsException e)
        {
            return;
        }

        if (!Command.getInstance().isCommand(command))
            return;

        // Arguments are everything after the first space: '/me waves hello' yields 'waves hello',
        // while '/help' has no space and yields an empty string.
        int midSpacePosition = message.indexOf(' ');
        String commandArguments = midSpacePosition == -1 ? "" : message.substring(midSpacePosition + 1,
                message.length());

        // Each case that reaches break falls through to the BusCommandMessage post at the end; the
        // default case and every early return skip that post.
        switch (command)
        {
            case "/me":
                // '/me' without text is dropped before sendAction; with text, it is posted as an
                // action in the conversation where it was typed.
                if (commandArguments.isEmpty())
                    return;

                sendAction(channelName, fromNick, commandArguments, timestamp);
                break;

            case "/help":
                // The usage text is shown as a local info message in the current conversation and
                // is not sent to the server.
                postInfoMessage("INFO", channelName, Command.getInstance().getUsage(), timestamp, Message.TYPE_MESSAGE.COMMANDS_LIST);
                break;

            case "/topic":
                // The whole argument string, which may be empty, is passed as the new topic for
                // the current conversation.
                Client.getInstance().setTopic(channelName, commandArguments);
                break;

            case "/whois":
                // The info message is the argument's mask from getMask with 5, then a newline,
                // then the client's whois text, all shown only locally.
                postInfoMessage("INFO", channelName, Client.getInstance().getMask(commandArguments, 5) + "\n" + Client.getInstance().getWhois(commandArguments), timestamp, Message.TYPE_MESSAGE.WHOIS);
                break;

            case "/clones":
                // Clone lookups run only in channels; typed in a query, the command is dropped
                // without posting BusCommandMessage.
                if (!channelName.startsWith("#"))
                    return;

                if (commandArguments.isEmpty())
                {
                    // With no argument, a null nick requests every shared-host entry of the
                    // channel, and each key/value pair becomes a 'key: value' line.
                    ImmutableMap list = Client.getInstance().getSharedHostNicks(channelName, null);

                    // A null map posts no info message but still breaks out to the
                    // BusCommandMessage post; an empty map posts an empty info message.
                    if (list != null)
                    {
                        StringBuilder messageText = new StringBuilder();

                        for (Object user : list.keySet())
                        {
                            messageText
                                    .append((String) user)
                                    .append(": ")
                                    .append((String) list.get(user))
                                    .append("\n");
                        }

                        postInfoMessage("INFO", channelName, messageText.toString(), timestamp, Message.TYPE_MESSAGE.CLONES);
                    }

                    break;
                }

                // With an argument, the map is requested for that nick only and its entry is read
                // by the argument itself as key.
                ImmutableMap hosts = Client.getInstance().getSharedHostNicks(channelName, commandArguments);

                if (hosts != null)
                {
                    String host = (String) hosts.get(commandArguments);

                    postInfoMessage("INFO", channelName, new StringBuilder().append(commandArguments).append(": ").append(host).toString(), timestamp, Message.TYPE_MESSAGE.CLONES);
                }

                break;

            default:
                return;
        }

        // Carries the command word, its arguments and the type passed in, which is COMMAND when
        // the call comes from the editor handler.
        EventBus.getDefault().post(new BusCommandMessage(channelName, fromNick, command, commandArguments, timestamp, type));
    }

    /**
     * Posts a locally generated information message to the UI
     * @param toNick Channel or query the message is shown in.
     * @param message Text of the message.
     */
    private void postInfoMessage(final String destination, final String toNick, final String message,
                                 final long timestamp, final Message.TYPE_MESSAGE type)
    {
        // toNick picks the conversation the message appears in; destination goes where other
        // callers pass the sender a second time, and 'INFO' is the sender.
        boolean isQuery = !toNick.startsWith("#");
        Conversation conversation = ConversationArchive.getInstance().findConversation(toNick);

        // A missing conversation is created by prefix, a Query unless toNick starts with '#', so
        // info can be shown in either kind.
        if (conversation == null)
        {
            if (isQuery)
                conversation = new Query(toNick);
            else
                conversation = new Channel(toNick);
        }

        ConversationArchive.getInstance().addConversation(conversation);

        // Locally built text such as whois output is stripped of IRC formatting the same way as
        // received messages.
        String parsedMessage = Colors.removeFormattingAndColors(message);
        Message messageData = new Message(parsedMessage, "INFO", destination, timestamp, type);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new MessageRunnable<>(toNick, messageData, "INFO",
                new BusInfoMessage(toNick, "INFO", parsedMessage, timestamp)));
    }

    /**
     * Displays a message notification
     */

    private void showMessageNotification(final String userName, final String text, final Message.TYPE_MESSAGE type)
    {
        // No notification is built when the user has turned notifications off; the preference is
        // read again on every call.
        if (!PreferenceArchive.getInstance().isShowNotification(this))
            return;

        String parsedText = Colors.removeFormattingAndColors(text);

        String channelID = "mChat_CHANNEL";

        NotificationManager alertManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder alertBuilder = null;

        // Notification channels exist from API 26; there the channel is created once with default
        // importance and reused, and older releases use the builder without a channel id.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            alertBuilder = new NotificationCompat.Builder(this, channelID);

            if (alertManager.getNotificationChannel(channelID) == null)
            {
                alertManager.createNotificationChannel(new NotificationChannel(channelID, "mChat", NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        else
            alertBuilder = new NotificationCompat.Builder(this);

        alertBuilder.setAutoCancel(true);
        // Stored type 0 uses all defaults, 1 sound only, 2 vibration only, 3 lights only, and 4
        // none with no sound; any other value leaves the builder's defaults unset.
        int notificationType = PreferenceArchive.getInstance().getNotificationType(this);

        switch (notificationType)
        {
            case 0:
                alertBuilder.setDefaults(Notification.DEFAULT_ALL);
                break;

            case 1:
                alertBuilder.setDefaults(Notification.DEFAULT_SOUND);
                break;

            case 2:
                alertBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                break;

            case 3:
                alertBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
                break;

            case 4:
                alertBuilder.setDefaults(0);
                alertBuilder.setSound(null);
                break;
        }

        int pendingIntentFlag = 0;

        // FLAG_IMMUTABLE exists from API 23, so older releases get only FLAG_UPDATE_CURRENT, which
        // updates an existing PendingIntent with the same request code and intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        else
            pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT;

        Intent chatIntent = new Intent(this, mChatView.class);
        chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 2 and the same chat-activity intent are used by the foreground
        // notification, so both tap targets resolve to one PendingIntent.
        alertBuilder.setSmallIcon(android.R.drawable.ic_dialog_email)
                .setTicker(userName + ": " + parsedText)
                .setContentIntent(PendingIntent.getActivity(this, 2, chatIntent, pendingIntentFlag));

        // With previews on, the text is the notification_from string, the nick in angle brackets
        // and the message, in both collapsed and expanded form.
        if (PreferenceArchive.getInstance().isShowNotificationPreview(this))
        {
            // HIGHLIGHT gets the channel-message title; every other type, VOICE_MESSAGE and
            // IMAGE_MESSAGE included, falls into the private-message branch.
            switch (type)
            {
                case QUERY:
                case ACTION:
                case NOTICE:
                default:
                    alertBuilder.setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(getString(R.string.notification_from) + " <" + userName + "> " + parsedText))
                            .setContentTitle(getString(R.string.app_private_message))
                            .setContentText(getString(R.string.notification_from) + " <" + userName + "> " + parsedText);
                    break;

                case HIGHLIGHT:
                    alertBuilder.setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(getString(R.string.notification_from) + " <" + userName + "> " + parsedText))
                            .setContentTitle(getString(R.string.app_channel_message))
                            .setContentText(getString(R.string.notification_from) + " <" + userName + "> " + parsedText);
                    break;
            }
        }
        else
        {
            // Without previews only the sender's nick is shown, so the message text never appears
            // in the notification.
            switch (type)
            {
                case QUERY:
                case ACTION:
                case NOTICE:
                default:
                    alertBuilder.setContentTitle(getString(R.string.app_private_message))
                            .setContentText(getString(R.string.notification_from) + " " + userName);
                    break;

                case HIGHLIGHT:
                    alertBuilder.setContentTitle(getString(R.string.app_channel_message))
                            .setContentText(getString(R.string.notification_from) + " " + userName);
                    break;
            }
        }

        // Id 1 is shared by every message notification, so each new one replaces the last; the
        // BusActivityResumedEvent handler cancels this id.
        alertManager.notify(1, alertBuilder.build());
    }

    private void postPrivateMessage(String destination, final String fromUser, String message,
                                    final long timestamp, Message.TYPE_MESSAGE type)
    {
        // The result is cast to Query; a missing query is created under destination and archived
        // before the message is posted.
        Query query = (Query) ConversationArchive.getInstance().findConversation(destination);

        if (query == null)
            query = new Query(destination);

        ConversationArchive.getInstance().addConversation(query);

        String parsedMessage = Colors.removeFormattingAndColors(message);
        Message messageData = new Message(parsedMessage, fromUser, fromUser, timestamp, type);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new MessageRunnable<>(destination, messageData, fromUser,
                new BusPrivateMessage(destination, fromUser, parsedMessage, timestamp)));
    }

    private void showRadarNotification(String keyword, String body)
    {
        // Radar alerts have their own preference and a channel created with high importance;
        // because a channel's importance cannot be changed once it exists, editing the value here
        // does not alter an installed channel.
        if (!PreferenceArchive.getInstance().isShowRadarNotifications())
            return;

        String channelID = "mChat Radar";

        NotificationManager alertManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder alertBuilder = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            alertBuilder = new NotificationCompat.Builder(this, channelID);

            if (alertManager.getNotificationChannel(channelID) == null)
            {
                alertManager.createNotificationChannel(new NotificationChannel(channelID, "Radar", NotificationManager.IMPORTANCE_HIGH));
            }
        }
        else
            alertBuilder = new NotificationCompat.Builder(this);

        alertBuilder.setAutoCancel(true);

        int pendingIntentFlag;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        else
            pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT;

        Intent chatIntent = new Intent(this, mChatView.class);
        chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 4 and notification id 3 keep radar alerts apart from message, roulette and
        // status notifications, so a new match replaces only the previous radar alert.
        alertBuilder.setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle(keyword)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(PendingIntent.getActivity(this, 4, chatIntent, pendingIntentFlag))
                .setDefaults(Notification.DEFAULT_ALL);

        alertManager.notify(3, alertBuilder.build());
    }

    private void showRouletteNotification(String title, String body, boolean won)
    {
        // Roulette alerts are gated by their own preference, independent of the general
        // notification switch.
        if (!PreferenceArchive.getInstance().isShowRouletteNotifications())
            return;

        String channelID = "mChat Roulette";

        NotificationManager alertManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder alertBuilder = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            alertBuilder = new NotificationCompat.Builder(this, channelID);

            // The channel is created only when absent, so its importance follows the won flag of
            // the first result seen; later results reuse that channel, and only the defaults below
            // change.
            if (alertManager.getNotificationChannel(channelID) == null)
            {
                ServiceHelper.init();
                alertManager.createNotificationChannel(new NotificationChannel(channelID, "Roulette",
                        won ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        else
            alertBuilder = new NotificationCompat.Builder(this);

        alertBuilder.setAutoCancel(true);

        int pendingIntentFlag;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        else
            pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT;

        Intent chatIntent = new Intent(this, mChatView.class);
        chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        alertBuilder.setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(PendingIntent.getActivity(this, 3, chatIntent, pendingIntentFlag));

        // A win uses all defaults, while a loss plays only the sound.
        if (won)
            alertBuilder.setDefaults(Notification.DEFAULT_ALL);
        else
            alertBuilder.setDefaults(Notification.DEFAULT_SOUND);

        // ID 4, kept apart from the foreground notification's ID 2, so the status notification
        // stays.
        alertManager.notify(4, alertBuilder.build());
    }

    /**
     * Show a bar notification and set the service as foreground
     */
    private void startForegroundNotification()
    {
        int pendingIntentFlag;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        else
            pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT;

        Intent chatIntent = new Intent(this, mChatView.class);
        chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The same PendingIntent as message notifications, since request code 2 and the intent
        // match, so tapping either one opens the chat screen the same way.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 2, chatIntent, pendingIntentFlag);

        Notification serviceNotification = null;

        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // Before API 26 the builder has no channel; apart from that, both branches build the same
        // ongoing notification.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            String channelID = "mChat Status";

            if (notificationManager.getNotificationChannel(channelID) == null)
            {
                notificationManager.createNotificationChannel(new NotificationChannel(channelID, "mChat", NotificationManager.IMPORTANCE_DEFAULT));
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelID);
            serviceNotification = builder.setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.app_description, getString(R.string.app_name)))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(pendingIntent)
                    .build();
        }
        else
        {
            serviceNotification = new NotificationCompat.Builder(this)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.app_description, getString(R.string.app_name)))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(pendingIntent)
                    .build();
        }

        // Id 2 puts the service in the foreground; calling again with the same id updates the
        // shown notification instead of adding another.
        startForeground(2, serviceNotification);
    }

    /**
     * A name absent from the map counts as at the bottom, so a conversation never scrolled lets
     * its events through at once; the key must be lower-cased exactly as the scroll handler stores
     * it.
     */
    private boolean isAtBottom(String name)
    {
        if (!scrollStates.containsKey(name.toLowerCase(Locale.getDefault())))
            return true;
        else
            return (Boolean) scrollStates.get(name.toLowerCase(Locale.getDefault()));
    }

    private void flushEventQueue()
    {
        // Each event is removed from the queue before it is dispatched, so it runs at most once
        // and the queue keeps only the events not yet reached.
        Iterator iterator = MyQueue.getInstance().iterator();

        while (iterator.hasNext())
        {
            IQueueableEvent queueEvent;

            try
            {
                queueEvent = (IQueueableEvent) iterator.next();
                iterator.remove();
            }
            catch (NoSuchElementException e)
            {
                // A NoSuchElementException from next ends this flush early; anything left stays
                // queued for the next flush.
                return;
            }

            queueEvent.dispatch();
        }
    }

    private void deleteCachedMedia()
    {
        // Only files directly inside the cache directory are examined; subdirectories are not
        // walked.
        File cacheDir = getCacheDir();

        if (cacheDir == null)
            return;

        File[] files = cacheDir.listFiles();

        // listFiles returns null when the directory cannot be listed, and then nothing is deleted.
        if (files == null)
            return;

        for (File file : files)
        {
            String path = file.getAbsolutePath();
            // The extension is taken from the last dot of the full path and compared ignoring
            // case: 'clip.MP4' matches, while a file without a dot under '/data/x.y/cache' yields
            // '.y/cache/file' and is kept.
            int dotPosition = path.lastIndexOf('.');

            if (dotPosition >= 0)
            {
                String extension = path.substring(dotPosition);

                if (extension.equalsIgnoreCase(".3gp")
                        || extension.equalsIgnoreCase(".m4a")
                        || extension.equalsIgnoreCase(".mp4")
                        || extension.equalsIgnoreCase(".jpg"))
                    file.delete();
            }
        }
    }

    /**
     * Get an user's level in a channel, last one wins.
     */
    private String getUserLevel(final String nick, final String channelName)
    {
        // Remains empty when the client returns null, when the set is empty so that last throws
        // NoSuchElementException, or when the lookup throws DaoException.
        String level = "";

        try
        {
            ImmutableSortedSet<UserLevel> levels = Client.getInstance().getUserPrefixes(nick, channelName);

            if (levels != null)
                level = levels.last().getSymbol();
        }
        catch (NoSuchElementException | DaoException e)
        {
            // No level available, keep the empty one
        }

        return level;
    }

    private void startIntroActivity()
    {
        Intent introActivity = new Intent(this, IntroActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required because a service has no activity task of its own to
        // start into.
        introActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(introActivity);
    }

    private void startPreferencesActivity()
    {
        Intent prefsActivity = new Intent(this, PreferencesActivity.class);
        // The 'show_fragment' extra carries the class name of PreferencesActivity.IRCPrefs for the
        // preferences activity to read.
        prefsActivity.putExtra("show_fragment",
                PreferencesActivity.IRCPrefs.class.getName());
        prefsActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(prefsActivity);
    }

    private void clearNotifications()
    {
        NotificationManager alertManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes all of the app's notifications, and stopForeground(true) also removes
        // the status notification and ends foreground state.
        alertManager.cancelAll();
        stopForeground(true);
    }

    private void cancelNotification(final int id)
    {
        NotificationManager alertManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // Used with id 1 to clear the message notification once the chat screen is showing.
        alertManager.cancel(id);
    }

    private void connectToServer(final String nickName, final String nickServPass)
    {
        // When the client is already connected only the cache cleanup runs, so repeated start
        // commands do not open a second connection.
        if (!Client.getInstance().isConnected())
        {
            startForegroundNotification();

			/* Make sure we have an identity */
            if (Client.getInstance().getIdent() == null)
                initIdentity();

            Client.getInstance().setNickname(nickName).setNickservPassword(nickServPass).connectAsync();
        }

        // Cached voice, video and image files are deleted on every call, whether or not a
        // connection was started.
        deleteCachedMedia();
    }

    private void initIdentity()
    {
        // The ident is the first 10 characters of the installation id's MD5 string, and the
        // checksum is characters 10 to 24 of the ident's SHA-1 string, 15 in all, so the hash
        // strings must be at least 10 and 25 characters long.
        String id = Installation.md5(Installation.getInstallationId(this));

        id = id.substring(0, 10);
        String checksum = AeSimpleSHA1.sha1(id);
        checksum = checksum.substring(10, 25);
        // Gender, age and province come from preferences, and the checksum ties the real name to
        // the same installation id as the ident.
        String realName = RealnameParser.build(
                PreferenceArchive.getInstance().getGender(this),
                PreferenceArchive.getInstance().getAge(this),
                PreferenceArchive.getInstance().getProvince(this),
                checksum);

        Client.getInstance().setRealname(realName).setIdent(id);
    }

    private boolean shouldShowJoin(BusJoinEvent joinEvent)
    {
        String nick = joinEvent.getNick();

        // Own joins are queued even when join display is off, so the user still sees that they
        // entered the channel.
        return PreferenceArchive.getInstance().isShowJoin(this) || nick.equals(Client.getInstance().getCurrentNick());
    }

    private boolean shouldNotifyMessage(BusMessageEvent messageEvent)
    {
        String nick = messageEvent.getNick();

        // Messages sent under the current nick never notify; other senders notify unless their
        // mask is on the ignore list.
        if (nick.equals(Client.getInstance().getCurrentNick()))
            return false;

        String mask = Client.getInstance().getMask(nick, 2);

        return !Ignore.getInstance().isIgnored(mask);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // The guard avoids a second registration, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy()
    {
        // The client quits first, then the ignore list, conversations and preference archive are
        // reset, so a later service instance starts from reset singletons.
        Client.getInstance().quit();
        Ignore.getInstance().reset();
        ConversationArchive.getInstance().reset();
        PreferenceArchive.getInstance().reset();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onEvent(BusUserListEvent userListEvent)
    {
        // Only an archived channel is marked as having its user list loaded; a list for an unknown
        // channel is ignored.
        Channel channel = (Channel) ConversationArchive.getInstance().findConversation(userListEvent.getChannel());

        if (channel != null)
            channel.setUserListLoaded(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Foreground is entered on every start, before the nick check, so the service is in the
        // foreground even when it only opens setup screens.
        startForegroundNotification();

        String nickName = PreferenceArchive.getInstance().getNick(this);
        String nickServPass = PreferenceArchive.getInstance().getPassword(this);

        // A missing or empty nick means setup is incomplete, so the IRC preferences and intro
        // screens are opened and no connection is attempted.
        if (nickName == null || nickName.isEmpty())
        {
            startPreferencesActivity();
            startIntroActivity();
        }
        else
            connectToServer(nickName, nickServPass);

        // START_NOT_STICKY tells the system not to recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not supported; other components reach the service only through start intents
        // and the event bus.
        return null;
    }

    @Override
    public void onTrimMemory(final int level)
    {
        super.onTrimMemory(level);

		/* If we're running critically low on memory, free the event queue */
        if (level >= TRIM_MEMORY_RUNNING_CRITICAL)
            MyQueue.getInstance().flush();
    }

    @Subscribe
    public void onEvent(BusExitEvent event)
    {
        // Notifications and foreground state are cleared before stopSelf so that nothing stays
        // shown after exit; onDestroy then quits the client.
        clearNotifications();
        stopSelf();
    }

    @Subscribe
    public void onEvent(BusActivityResumedEvent event)
    {
        // Resuming the chat screen removes the message notification (id 1) and replays the queued
        // events in queue order.
        cancelNotification(1);
        flushEventQueue();
    }

    @Subscribe
    public void onEvent(BusRawEvent event)
    {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // sendBroadcast returns true only when a receiver registered for action 'f' matched, which
        // is how these handlers tell whether the screen is active; false always leads to the
        // queue.
        boolean activityActive = broadcastManager.sendBroadcast(new Intent("f"));
        int code = event.getResponse().getCode();

        // Only the listed response codes are shown; any other raw reply returns without being
        // dispatched or queued.
        switch (code)
        {
            case 1:
            case 290:
            case 292:
            case 301:
            case 314:
            case 324:
            case 401:
            case 432:
            case 470:
            case 474:
            case 475:
                break;

            default:
                return;
        }

		/* Check if mchat is on foreground */
        if (activityActive && isAtBottom(Client.getInstance().getServerName()))
            event.dispatch();
        else
            MyQueue.getInstance().enqueue(event);
    }

    @Subscribe
    public void onEvent(BusConnectingEvent event)
    {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);

		/* Check if mchat is on foreground */
        boolean activityActive = broadcastManager.sendBroadcast(new Intent("f"));

        // The connecting notice is built here as a GenericEvent for the main channel, stamped with
        // the current time, and gated on that channel's scroll state.
        GenericEvent otherEvent = new GenericEvent(Client.getInstance().getMainChannel(),
                getResources().getString(R.string.msg_connecting),
                System.currentTimeMillis());

		/*
		 * If activity is active and preference is selected, play it now, else
		 * enqueue the event. Events enqueued will be played when activity is
		 * resumed.
		 */
        if (activityActive && isAtBottom(Client.getInstance().getMainChannel()))
            otherEvent.dispatch();
        else
            MyQueue.getInstance().enqueue(otherEvent);
    }

    /**
     * Ignore results are gated on the server-name scroll state, like other server-wide events, and
     * are always queued when not shown.
     */
    @Subscribe
    public void onEvent(BusIgnoreEvent event)
    {
		/* Check if mchat is on foreground */
        boolean activityActive = LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("f"));

		/* If activity is active play it now, else enqueue the event */
        if (activityActive && isAtBottom(Client.getInstance().getServerName()))
            event.dispatch();
        else
            MyQueue.getInstance().enqueue(event);
    }

    /**
     * A failed connection attempt is never dropped: it is shown at once or queued until the screen
     * resumes or the server view scrolls down.
     */
    @Subscribe
    public void onEvent(BusConnectAttemptFailed event)
    {
		/* Check if mchat is on foreground */
        boolean activityActive = LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("f"));

		/* If activity is active play it now, else enqueue the event */
        if (activityActive && isAtBottom(Client.getInstance().getServerName()))
            event.dispatch();
        else
            MyQueue.getInstance().enqueue(event);
    }

    @Subscribe
    public void onEvent(BusTopicEvent event)
    {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);

		/* Check if mchat is on foreground */
        boolean activityActive = broadcastManager.sendBroadcast(new Intent("f"));

        // A topic change is gated on its own channel's scroll state and is always queued when not
        // shown.
        if (activityActive && isAtBottom(event.getChannel()))
            event.dispatch();
        else
            MyQueue.getInstance().enqueue(event);
    }

    /**
     * A disconnect is gated on the server-name scroll state, so it is not lost while the user
     * reads older server messages.
     */
    @Subscribe
    public void onEvent(BusDisconnected event)
    {
		/* Check if mchat is on foreground */
        boolean activityActive = LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("f"));

		/* If activity is active play it now, else enqueue the event */
        if (activityActive && isAtBottom(Client.getInstance().getServerName()))
            event.dispatch();
        else
            MyQueue.getInstance().enqueue(event);
    }

    @Subscribe
    public void onEvent(BusCTCPVoiceMessageEvent event)
    {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        boolean activityActive = broadcastManager.sendBroadcast(new Intent("f"));
        // Scroll state is looked up by sender, so media from a nick is gated on that nick's query
        // view.
        boolean allow = isAtBottom(event.getSender());

		/* If activity is active just notify it now */
        if (activityActive && allow)
        {
            event.dispatch();
            return;
        }

        MyQueue.getInstance().enqueue(event);

        // If the screen is active but scrolled up, the clip waits in the queue and no notification
        // is raised.
        if (!activityActive
                && event.isAccepted())
            showMessageNotification(event.getSender(), event.getContent(), Message.TYPE_MESSAGE.VOICE_MESSAGE);
    }

    @Subscribe
    public void onEvent(BusCTCPVideoMessageEvent event)
    {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        boolean activityActive = broadcastManager.sendBroadcast(new Intent("f"));
        boolean allow = isAtBottom(event.getSender());

		/* If activity is active just notify it now */
        if (activityActive && allow)
        {
            event.dispatch();
            return;
        }

        MyQueue.getInstance().enqueue(event);

        // Video follows the voice rule: a notification only when the screen is inactive and the
        // event is accepted.
        if (!activityActive
                && event.isAccepted())
            showMessageNotification(event.getSender(), event.getContent(), Message.TYPE_MESSAGE.VIDEO_MESSAGE);
    }

    @Subscribe
    public void onEvent(BusCTCPImageMessageEvent event)
    {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        boolean activityActive = broadcastManager.sendBroadcast(new Intent("f"));
        boolean allow = isAtBottom(event.getSender());

		/* If activity is active just notify it now */
        if (activityActive && allow)
        {
            event.dispatch();
            return;
        }

        MyQueue.getInstance().enqueue(event);

        // Image notifications are limited to queries; an image sent to a channel is queued
        // silently.
        boolean isQuery = !event.getTarget().startsWith("#");

        if (!activityActive
                && isQuery
                && event.isAccepted())
            showMessageNotification(event.getSender(), event.getContent(), Message.TYPE_MESSAGE.IMAGE_MESSAGE);
    }

    @Subscribe
    public void onEvent(BusCTCPPositionMessageEvent event)
    {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        boolean activityActive = broadcastManager.sendBroadcast(new Intent("f"));
        boolean allow = isAtBottom(event.getSender());

		/* If activity is active just notify it now */
        if (activityActive && allow)
        {
            event.dispatch();
            return;
        }

        MyQueue.getInstance().enqueue(event);

        // The notification body is the event's geo text rather than a content URL.
        if (!activityActive
                && event.isAccepted())
            showMessageNotification(event.getSender(), event.getGeoText(), Message.TYPE_MESSAGE.POSITION_MESSAGE);
    }

    @Subscribe
    public void onEvent(BusMessageEvent event)
    {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        boolean activityActive = broadcastManager.sendBroadcast(new Intent("f"));

		/* If activity is active just notify it now */
        if (activityActive && isAtBottom(event.getChannel()))
        {
            event.dispatch();
            return;
        }

        MyQueue.getInstance().enqueue(event);

        // An active but scrolled-up screen is told through BusUnreadMessage that the channel has
        // unread text; an inactive screen gets no such event.
        if (activityActive)
            EventBus.getDefault().post(new BusUnreadMessage(event.getChannel()));

        // Formatting is stripped before the nick search so that control codes inside the text
        // cannot split the nick and hide a match.
        String message = Colors.removeFormattingAndColors(event.getText());

        // Own messages, and messages not containing the current nick when both are lower-cased,
        // stop here; the rest are highlight candidates.
        if (event.getNick().equals(Client.getInstance().getCurrentNick())
                || !message.toLowerCase().contains(Client.getInstance().getCurrentNick().toLowerCase()))
            return;

        // The sanitized nick may differ from the raw one, so raw occurrences are replaced before
        // matching; this replace is case-sensitive while the contains test above is not.
        String friendlyNick = Nickname.sanitize(Client.getInstance().getCurrentNick());

		/* Replace nick with friendly nick as it's slightly different */
        String highlighted = message.replace(Client.getInstance().getCurrentNick(), friendlyNick);

        if (!activityActive
                && shouldNotifyMessage(event))
        {
            // The quoted nick must appear as a whole word, ignoring case: for nick 'zed', 'hi
            // zed!' notifies, while 'zedd' passes the contains test and fails here.
            Pattern pattern = Pattern.compile(".*\\b"
                    + Pattern.quote(friendlyNick)
                    + "\\b.*", Pattern.CASE_INSENSITIVE);

            if (pattern.matcher(highlighted).find())
                showMessageNotification(event.getNick(), message, Message.TYPE_MESSAGE.HIGHLIGHT);
        }
    }

    @Subscribe
    public void onEvent(BusNoticeMessageEvent event)
    {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        boolean activityActive = broadcastManager.sendBroadcast(new Intent("f"));
        // Notices are gated on the sender's scroll state and raise a notification only when the
        // event reports itself visible.
        boolean allow = isAtBottom(event.getSender());

		/* If activity is active just notify it now */
        if (activityActive && allow)
        {
            event.dispatch();
            return;
        }

        MyQueue.getInstance().enqueue(event);

        if (!activityActive
                && event.isVisible())
            showMessageNotification(event.getSender(), event.getText(), Message.TYPE_MESSAGE.NOTICE);
    }

    @Subscribe
    public void onEvent(BusIdentifyMessageEvent event)
    {
        try
        {
            String login = PreferenceArchive.getInstance().getNick(this);

            // IDENTIFY is sent only when the current nick equals the stored nick ignoring case, so
            // a different nick assigned by the server is not identified with the stored password.
            if (login != null && login.equalsIgnoreCase(Client.getInstance().getCurrentNick()))
                Client.getInstance().sendMessage("IDENTIFY " + PreferenceArchive.getInstance().getPassword(this), "NickServ");
        }
        catch (NullPointerException e)
        {
            // Identification data not available, skip it
        }

        // The event is dispatched whether identification was sent, skipped or failed with a
        // NullPointerException.
        event.dispatch();
    }

    @Subscribe
    public void onEvent(BusPrivateMessageEvent event)
    {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        boolean activityActive = broadcastManager.sendBroadcast(new Intent("f"));
        boolean allow = isAtBottom(event.getSender());

		/* If activity is active just notify it now */
        if (activityActive && allow)
        {
            event.dispatch();
            return;
        }

        MyQueue.getInstance().enqueue(event);

        // A query message notifies only when the screen is inactive and the event reports the
        // sender allowed.
        if (!activityActive && event.isAllowed())
            showMessageNotification(event.getSender(), event.getText(), Message.TYPE_MESSAGE.QUERY);
    }

    @Subscribe
    public void onEvent(BusUserModeEvent event)
    {
		/* Check if mchat is on foreground */
        boolean activityActive = LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("f"));

		/* If activity is active play it now, else enqueue the event */
        if (activityActive && isAtBottom(event.getChannel()))
        {
            event.dispatch();
            return;
        }

        // When visible, a user mode change is shown whatever the preference says; the preference
        // only decides whether a hidden one is queued or dropped.
        if (PreferenceArchive.getInstance().isShowUserMode(this))
            MyQueue.getInstance().enqueue(event);
    }

    @Subscribe
    public void onEvent(BusChanModeEvent event)
    {
		/* Check if mchat is on foreground */
        boolean activityActive = LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("f"));

		/* If activity is active play it now, else enqueue the event */
        if (activityActive && isAtBottom(event.getChannel()))
        {
            event.dispatch();
            return;
        }

        // Channel modes follow the same rule: dispatched when visible, otherwise queued only if
        // channel-mode display is on.
        if (PreferenceArchive.getInstance().isShowChanMode(this))
            MyQueue.getInstance().enqueue(event);
    }

    /**
     * Kicks have no display preference and are always queued when not shown at once.
     */
    @Subscribe
    public void onEvent(BusKickEvent event)
    {
		/* Check if mchat is on foreground */
        boolean activityActive = LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("f"));

		/* If activity is active play it now, else enqueue the event */
        if (activityActive && isAtBottom(event.getChannel()))
            event.dispatch();
        else
            MyQueue.getInstance().enqueue(event);
    }

    @Subscribe
    public void onEvent(BusActionEvent event)
    {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        boolean activityActive = broadcastManager.sendBroadcast(new Intent("f"));

        // Actions are gated on the sender's scroll state; only private actions notify, and the
        // notification names the event's target.
        if (activityActive && isAtBottom(event.getSender()))
        {
            event.dispatch();
            return;
        }

        MyQueue.getInstance().enqueue(event);

        if (event.isPrivateMessage()
                && !activityActive
                && event.isAccepted())
            showMessageNotification(event.getTarget(), event.getMessage(), Message.TYPE_MESSAGE.ACTION);
    }

    @Subscribe
    public void onEvent(BusEditorActionEvent event)
    {
        // getAction supplies the conversation the text was typed in, which is the destination for
        // every branch below.
        String toNick = event.getAction();
        Message message = event.getMessage();
        String fromNick = message.getSender();
        // Guava's CharMatcher trims leading and trailing whitespace, so input made only of spaces
        // becomes empty and is dropped.
        String text = CharMatcher.WHITESPACE.trimFrom(message.getText());
        long timestamp = message.getTimestamp();

        if (text.isEmpty())
            return;

        // A leading '/' sends the text to handleCommand even inside a channel; otherwise a '#'
        // prefix picks the channel path over the query path.
        if (text.startsWith("/"))
            handleCommand(toNick, fromNick, text, timestamp, Message.TYPE_MESSAGE.COMMAND);
        else if (toNick.startsWith("#"))
            postChannelMessage(toNick, fromNick, text, timestamp, Message.TYPE_MESSAGE.CHANNEL);
        else
            postPrivateMessage(toNick, fromNick, text, timestamp, Message.TYPE_MESSAGE.QUERY);
    }

    @Subscribe
    public void onEvent(BusEditorMediaMessageEvent event)
    {
        String nick = event.getConversation();

        // This URL value makes the handler add an info message about registration to the
        // conversation and post no media.
        if ("NOT_REGISTERED".equals(event.getUrl()))
        {
            ConversationArchive.getInstance().addInfoMessage("INFO", nick,
                    "Devi essere registrato per inviare file. Registrati su https://dashboard.service.example/register",
                    System.currentTimeMillis(), Message.TYPE_MESSAGE.INFO);
            return;
        }

        Message message = event.getMessage();
        String fromNick = message.getSender();
        String text = CharMatcher.WHITESPACE.trimFrom(message.getText());
        long timestamp = message.getTimestamp();

        // Text that is empty after trimming is dropped; otherwise the text is posted as media of
        // the message's own type.
        if (text.isEmpty())
            return;

        if (nick.startsWith("#"))
            postMediaMessage(nick, fromNick, text, timestamp, event.getMessage().getType());
        else
            postMediaMessage(nick, fromNick, text, timestamp, event.getMessage().getType());
    }

    @Subscribe
    public void onEvent(BusEditorPositionMessageEvent event)
    {
        String nick = event.getTarget();
        Message message = event.getMessage();
        String fromNick = message.getSender();
        // Position text is not trimmed here, so only an exactly empty string is dropped.
        String text = message.getText();
        long timestamp = message.getTimestamp();

        if (text.isEmpty())
            return;

        if (nick.startsWith("#"))
            postMediaMessage(nick, fromNick, text, timestamp, event.getMessage().getType());
        else
            postMediaMessage(nick, fromNick, text, timestamp, event.getMessage().getType());
    }

    @Subscribe
    public void onEvent(BusJoinEvent event)
    {
		/* Check if mchat is on foreground */
        boolean activityActive = LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("f"));

		/* If activity is active play it now, else enqueue the event */
        if (activityActive && isAtBottom(event.getChannel()))
        {
            event.dispatch();
            return;
        }

        // A hidden join is queued only when shouldShowJoin allows it, so other users' joins are
        // dropped while join display is off.
        if (shouldShowJoin(event))
            MyQueue.getInstance().enqueue(event);
    }

    @Subscribe
    public void onEvent(BusPartEvent event)
    {
		/* Check if mchat is on foreground */
        boolean activityActive = LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("f"));

		/* If activity is active play it now, else enqueue the event */
        if (activityActive && isAtBottom(event.getChannel()))
        {
            event.dispatch();
            return;
        }

        // The part/quit preference gates only the queue; visible parts are always dispatched.
        if (PreferenceArchive.getInstance().isShowPartQuit(this))
            MyQueue.getInstance().enqueue(event);
    }

    @Subscribe
    public void onEvent(BusNickChangeEvent event)
    {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        boolean activityActive = broadcastManager.sendBroadcast(new Intent("f"));
        boolean allow = true;

        // The channels are copied before the loop, and one scrolled-up channel is enough to queue
        // the change: with #a at the bottom and #b scrolled up, the event waits; an empty list
        // leaves allow true.
        ArrayList<String> channelsStash = new ArrayList<>(event.getChannels());

        for(String cname : channelsStash)
        {
            if(!isAtBottom(cname))
            {
                allow = false;
            }
        }

		/* If activity is active just notify it now */
        if (activityActive && allow)
        {
            event.dispatch();
            return;
        }

        if (PreferenceArchive.getInstance().isShowNickChange(this))
            MyQueue.getInstance().enqueue(event);
    }

    @Subscribe
    public void onEvent(BusQuitEvent event)
    {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        boolean activityActive = broadcastManager.sendBroadcast(new Intent("f"));
        boolean allow = true;

        // Quits use the same every-channel test and share the part/quit preference with parts.
        ArrayList<String> channelsStash = new ArrayList<>(event.getChannels());

        for(String cname : channelsStash)
        {
            if(!isAtBottom(cname))
            {
                allow = false;
            }
        }

		/* If activity is active just notify it now */
        if (activityActive && allow)
        {
            event.dispatch();
            return;
        }

        if (PreferenceArchive.getInstance().isShowPartQuit(this))
            MyQueue.getInstance().enqueue(event);
    }

    @Subscribe
    public void onEvent(BusScrollEvent event)
    {
        String origin = event.getConversationName();
        // A conversation with no recorded state counts as at the bottom, the same default
        // isAtBottom uses, so the first scroll event only flushes if it moves from a
        // recorded "not at bottom" to bottom.
        boolean oldValue = scrollStates.containsKey(origin.toLowerCase(Locale.getDefault()))
                ? (Boolean) scrollStates.get(origin.toLowerCase(Locale.getDefault())) : true;
        boolean newValue = event.isAutoScroll();
        // Keys are lower-cased with the default locale so that names differing only in case share
        // one entry; isAtBottom must lower-case the same way or lookups will miss.
        scrollStates.put(origin.toLowerCase(Locale.getDefault()), newValue);

        // Only a change from false to true flushes, so scrolling back down replays the queue,
        // while repeated at-bottom events do nothing.
        if (!oldValue && newValue)
            flushEventQueue();
    }

    @Subscribe
    public void onEvent(BusRouletteResult e)
    {
        // Win and loss share the title; the win text includes the prize and number, and the flag
        // also sets the sound and, for a new channel, its importance.
        if (e.won)
        {
            showRouletteNotification("\uD83C\uDFA1 Roulette",
                    getString(R.string.msg_roulette_won, e.prize, e.number),
                    true);
        }
        else
        {
            showRouletteNotification("\uD83C\uDFA1 Roulette",
                    getString(R.string.msg_roulette_lost, e.number),
                    false);
        }
    }

    @Subscribe
    public void onEvent(BusRadarMatchFound e)
    {
        // Each radar match raises a notification with the match in the body, subject to the radar
        // preference checked in showRadarNotification.
        showRadarNotification("\uD83D\uDCE1 Radar",
                getString(R.string.msg_radar_match, e.match));
    }
}
