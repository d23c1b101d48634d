package net.ralbero.mchat.irc;

import android.util.Log;

import com.google.common.base.CharMatcher;
import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSortedSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.ralbero.mchat.PreferenceArchive;
import net.ralbero.mchat.R;
import net.ralbero.mchat.irc.command.Command;
import net.ralbero.mchat.irc.events.BusConnectEvent;
import net.ralbero.mchat.irc.events.BusConnectingEvent;
import net.ralbero.mchat.irc.events.BusEditorActionEvent;
import net.ralbero.mchat.irc.events.BusEditorMediaMessageEvent;
import net.ralbero.mchat.irc.events.BusEditorPositionMessageEvent;
import net.ralbero.mchat.irc.events.BusJoinChannelEvent;
import net.ralbero.mchat.irc.events.BusNickChangeEvent;
import net.ralbero.mchat.irc.events.BusNickEditorChangeEvent;
import net.ralbero.mchat.irc.events.BusUserModeEvent;
import net.ralbero.mchat.irc.listeners.ConnectionListener;
import net.ralbero.mchat.irc.listeners.MessageListener;
import net.ralbero.mchat.irc.listeners.UserChangeListener;
import net.ralbero.mchat.irc.message.Message;
import net.ralbero.mchat.mChatApplication;
import net.ralbero.mchat.model.Network;
import net.ralbero.mchat.util.AccessToken;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.pircbotx.Configuration;
import org.pircbotx.PircBotX;
import org.pircbotx.User;
import org.pircbotx.UserHostmask;
import javax.net.ssl.SSLSocketFactory;
import org.pircbotx.exception.DaoException;
import org.pircbotx.exception.IrcException;
import org.pircbotx.output.OutputChannel;

public class Client {
    private static final String logTag = Client.class.getSimpleName();
    private static Client                     instance                = null;

    private       PircBotX bot;
    private       String   ident;
    private       String   realname;
    private       String   currentNick   = "!";
    private       String   nickname;
    private       String   nickservPassword;
    private       String   server;
    private       String   mainChannel;
    private       String   countryChannel = null;
    private       int      port;
    private List   channelList      = new ArrayList();
    private final List<AccessToken.ExtJwtCallback> callbacks = new ArrayList<>();
    /*key used when joining the configured channels*/
    private final String secret = "CHANNEL_KEY";

    private Client()
    {
        List<Network> networks = new ArrayList<>();

        networks.add(new Network("relay-b.chat.example", 6697, "#English"));
        networks.add(new Network("relay-b.chat.example", 6697, "#ChatGratis"));

        if (PreferenceArchive.getInstance().isUseBnc()){
            networks.add(new Network(PreferenceArchive.getInstance().getBncHostname(), PreferenceArchive.getInstance().getBncPort(), "#ChatGratis"));
        }

        int network = PreferenceArchive.getInstance().getNetwork(mChatApplication.getAppContext());
        switch (network) {
            case 0:
                String language = Locale.getDefault().getLanguage();
                switch (language) {
                    case "it":
                        server = networks.get(1).getServer();
                        port = networks.get(1).getPort();
                        mainChannel = networks.get(1).getMainChannel();
                        break;
                    case "en":
                        server = networks.get(0).getServer();
                        port = networks.get(0).getPort();
                        mainChannel = networks.get(0).getMainChannel();
                        break;
                    case "es":
                        server = networks.get(0).getServer();
                        port = networks.get(0).getPort();
                        mainChannel = "#Hispano";
                        break;
                    default:
                        server = networks.get(0).getServer();
                        port = networks.get(0).getPort();
                        mainChannel = networks.get(0).getMainChannel();
                        break;
                }
                break;
            case 1:
                server = networks.get(0).getServer();
                port = networks.get(0).getPort();
                mainChannel = networks.get(0).getMainChannel();
                break;
            case 2:
                server = networks.get(1).getServer();
                port = networks.get(1).getPort();
                mainChannel = networks.get(1).getMainChannel();
                break;
            case 3:
                server = networks.get(0).getServer();
                port = networks.get(0).getPort();
                mainChannel = "#Hispano";
                break;
            default:
                break;
        }

        if (PreferenceArchive.getInstance().isUseBnc()) {
            server = networks.get(2).getServer();
            port = networks.get(2).getPort();
        }

        String homeCountry =
                Locale.getDefault().getCountry();

        switch (network) {
            case 0:
                countryChannel = countryToChannel(homeCountry);
                break;
            case 1:
                countryChannel = countryToChannel(homeCountry);
                break;
            case 3:
                countryChannel = countryToChannel(homeCountry);
        }
    }

    private String getCountryChannel()
    {
        return this.countryChannel;
    }

    private String getNicksSharingHost(String channelName, String nick)
    {
        StringBuilder nicks = new StringBuilder();

        UserHostmask userHostmask = null;
        try {
            if (bot!= null)
            userHostmask = bot.getUserChannelDao().getUser(nick);
        } catch (DaoException ignore) {}

        if (userHostmask == null) return null;

        try {
            org.pircbotx.Channel channel = bot.getUserChannelDao().getChannel(channelName);
                for (User user : channel.getUsers()) {
                    if (user.getHostname().equals(userHostmask.getHostname()) &&
                            !user.getNick().equals(nick)) {
                        nicks.append(" ");
                        nicks.append(user.getNick());
                    }
                }
        } catch (DaoException ignore) {}
        return nicks.toString();
    }

    private void ignoreIfNotSelf(String nick, String mask)
    {
        if (!nick.equals(this.nickname)) {
            Ignore.getInstance().addIgnore(nick, mask);
        }
    }

    private void joinChannel(String channel, String key) {

        if (!isConnected()) return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (bot != null) {
                    try {
                        bot.sendIRC()
                                .joinChannel(channel, key);
                    } catch (RuntimeException ignore) {
                    }
                }
            }
        }).start();
    }

    private void reportUser(String nick) {
        if (getServerName().contains("relay-a.")) {
            sendMessage("!segnala " + nick, "Security");
            sendMessage("!segnala " + nick, "Cortana");
            return;
        }

        if (getServerName().contains("relay-b.")) {
            sendMessage("!segnala " + nick, "Security");
            sendMessage("!segnala " + nick, "Cortana");
        }
    }

    private void changeNick(String nick) {

        if (!isConnected()) return;

        if (nick.isEmpty()) return;

        if (nick.equals(getInstance().getCurrentNick())) return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (bot != null) {
                    try {
                        bot.sendIRC()
                                .changeNick(nick);
                    } catch (RuntimeException ignore) {
                    }
                }
            }
        }).start();
    }
    private void connect()
    {
        if (this.realname == null) {
            throw new IllegalStateException("sRealname not set");
        }

        if (this.nickname == null) {
            return;
        }

        if (this.nickname.isEmpty()) {
            return;
        }

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        boolean needToConnect;
        if (this.bot == null) {
            needToConnect = true;
        } else {
            needToConnect = !this.bot.isConnected();
        }

        if (!needToConnect) {
            return;
        }

        Configuration.Builder configurationBuilder = new Configuration.Builder()
                .setCapEnabled(true)
                .setEncoding(Charsets.UTF_8)
                .setShutdownHookEnabled(false)
                .setName(this.nickname)
                .setRealName(this.realname)
                .setAutoReconnect(true)
                .setLogin(this.ident)
                .setAutoNickChange(true)
                .addServer(
                        new Configuration.ServerEntry(
                                this.server,
                                this.port
                        )
                )
                .setSocketFactory(
                        SSLSocketFactory.getDefault()
                )
                .addAutoJoinChannel(
                        getMainChannel(), getSecret()
                )
                .addListener(
                        new MessageListener()
                )
                .addListener(
                        new UserChangeListener()
                )
                .addListener(
                        new ConnectionListener()
                );
        
        if (PreferenceArchive.getInstance().isUseBnc()) configurationBuilder.setServerPassword(PreferenceArchive.getInstance().getBncPassword());


        String channelCountry = getCountryChannel();
        if (channelCountry != null) {
            configurationBuilder.addAutoJoinChannel(
                    channelCountry,
                    getSecret()
            );
        }

        Configuration config = configurationBuilder.buildConfiguration();

        if (this.bot == null) {
            this.bot = new PircBotX(config);
        }

        try {
            EventBus.getDefault().post(new BusConnectingEvent());
            this.bot.startBot();
        } catch (IOException ignore) {
            Log.e(logTag, ignore.getMessage() +"");
            this.bot = null;
        } catch (IrcException | RuntimeException ignore) {
            Log.e(logTag, ignore.getMessage() +"");
            this.bot = null;
        }
    }

    private void reset()
    {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        this.bot = null;
        Client.instance = null;
    }

    private void handleCommand(String channel, String command)
    {
        String actualCommand;
        try {
            actualCommand = Command.getInstance().extractCommand(command);
        } catch (IndexOutOfBoundsException ignore) {
            return;
        }
        String arguments = command.substring(
                command.indexOf(' ') + 1,
                command.length()
        );

        switch (actualCommand) {
            case "/msg":
                if (arguments.split(" ", 2).length < 2) return;
                sendMessage(
                        arguments.split(" ", 2)[1],
                        arguments.split(" ", 2)[0]
                );
                return;
            case "/raw":
            case "/quote":
                sendRaw(arguments);
                return;
            case "/me":
                sendAction(arguments, channel);
                return;
            case "/op":
                changeMode(arguments,
                        channel,
                        "+o");
                return;
            case "/deop":
                changeMode(arguments,
                        channel,
                        "-o");
                return;
            case "/h":
                changeMode(arguments,
                        channel,
                        "+h");
                return;
            case "/deh":
                changeMode(arguments,
                        channel,
                        "-h");
                return;
            case "/v":
                changeMode(arguments,
                        channel,
                        "+v");
                return;
            case "/dev":
                changeMode(arguments,
                        channel,
                        "-v");
                return;
            case "/a":
                changeMode(arguments,
                        channel,
                        "+a");
                return;
            case "/dea":
                changeMode(arguments,
                        channel,
                        "-a");
                return;
            case "/s":
                shunUser(arguments);
                return;
            case "/g":
                glineUser(arguments);
                return;
        }
        if (actualCommand.length() < 1) return;
        sendRaw(actualCommand.substring(1) + " " + arguments);
    }

    private String countryToChannel(String country)
    {
        switch (country.toLowerCase(Locale.ROOT)) {
            case "ar": return "#Argentina";
            case "cl": return "#Chile";
            case "co": return "#Colombia";
            case "in": return "#India";
            case "mx": return "#Mexico";
            case "pe": return "#Peru";
            case "us": return "#USA";
            case "uy": return "#Uruguay";
            case "ve": return "#Venezuela";
        }
        return null;
    }

    private void unignore(String nick, String mask) {
        Ignore.getInstance().removeIgnore(nick, mask);
    }

    public static synchronized Client getInstance()
    {
        if (instance == null) {
            instance = new Client();
        }
        return instance;
    }

    public ImmutableSortedSet getNormalUsers(String channelName)
    {
        org.pircbotx.Channel channel = null;
        try {
            if (bot!= null)
            channel =
                    bot.getUserChannelDao()
                            .getChannel(channelName);
        } catch (DaoException ignore) {
        }
        if (channel == null) {
            return null;
        }
        return channel.getNormalUsers();
    }

    public int getUserCount(String channelName)
    {
        org.pircbotx.Channel channel = null;
        try {
            if (bot!= null)
            channel = bot.getUserChannelDao().getChannel(channelName);
        } catch (DaoException ignore) {
        }
        if (channel == null) {
            return 0;
        }
        return channel.getUsers().size();
    }

    public ImmutableSortedSet getOps(String channelName) 
    {
        org.pircbotx.Channel channel = null;
        try {
            if (bot!= null)
            channel = bot.getUserChannelDao().getChannel(channelName);
        } catch (DaoException ignore) {}
        if (channel == null) {
            return null;
        }
        return channel.getOps();
    }

    public ImmutableSortedSet getOwners(String channelName)
    {
        org.pircbotx.Channel channel = null;
        try {
            if (bot!= null)
            channel =
                    bot.getUserChannelDao()
                            .getChannel(channelName);
        } catch (DaoException ignore) {}
        if (channel == null) {
            return null;
        }
        return channel.getOwners();
    }

    public String getRealname()
    {
        return this.realname;
    }

    public String getServerName()
    {
        if (this.bot != null) {
            return this.bot.getServerHostname();
        }
        return "";
    }
    
    public ImmutableSortedSet getAdmins(String channelName)
    {
        org.pircbotx.Channel channel = null;
        try {
            if (bot!= null)
            channel =
                    bot.getUserChannelDao()
                            .getChannel(channelName);
        } catch (DaoException ignore) {}
        if (channel == null) {
            return null;
        }
        return channel.getSuperOps();
    }

    public ImmutableSortedSet getUserPrefixes(String nick, String channelName) 
    {
        User user = null;
        try {
            if (bot!= null)
            user = bot.getUserChannelDao().getUser(nick);
        } catch (DaoException ignore) {}
        if (user == null) return null;

        org.pircbotx.Channel channel = null;
        try {
            channel = this.bot.getUserChannelDao().getChannel(channelName);
        } catch (DaoException ignore) {}
        if (channel == null) return null;

        return channel.getUserLevels(user);
    }

    public List getChannelList() {
        return Collections.unmodifiableList(channelList);
    }
    public int getChannelCount() { return this.channelList.size(); }

    public String getHost(String nick) 
    {
        UserHostmask userHostmask = null;
        try {
            if (bot!= null)
            userHostmask = bot.getUserChannelDao().getUser(nick);
        } catch (DaoException ignore) 
        {}
        if (userHostmask == null) return null;

        return userHostmask.getHostname();
    }

    public String getUsername(String nick) 
    {
        UserHostmask userHostmask = null;
        try {
            if (bot!= null)
            userHostmask = bot.getUserChannelDao().getUser(nick);
        } catch (DaoException ignore) 
        {}
        if (userHostmask == null) return null;

        return userHostmask.getLogin();
    }

    public String getUserRealName(String nick)
    {
        User user = null;
        try {
            if (bot!= null)
            user = bot.getUserChannelDao().getUser(nick);
        } catch (DaoException ignore) {}
        if (user == null) return null;

        return user.getRealName();
    }

    public String getWhois(String nick)
    {
        User user = null;
        try {
            if (bot!= null)
            user = bot.getUserChannelDao().getUser(nick);
        } catch (DaoException ignore) {}
        if (user == null) return null;

        StringBuilder channels = new StringBuilder();
        for (org.pircbotx.Channel ch : user.getChannels()) {
            channels.append(" ");
            channels.append(ch.getName());
        }
        return user.getRealName() + "\n" + channels.toString().trim();
    }

    public ImmutableSortedSet getVoices(String channelName)
    {
        org.pircbotx.Channel channel = null;
        try {
            if (this.bot!= null)
            channel = this.bot.getUserChannelDao().getChannel(channelName);
        } catch (DaoException ignore) {}
        if (channel == null) {
            return null;
        }
        return channel.getVoices();
    }

    public void glineUser(String nick)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (bot != null) {
                    bot.sendRaw()
                            .rawLine(
                                    "GLINE " + nick + " 1h :" + mChatApplication.
                                            getStringOrEmpty(R.string.Client_connect_ban_kick)
                            );
                }
            }
        }).start();
    }

    public boolean toggleIgnore(String nick)
    {
        String mask = getMask(nick, 2);
        if (!Ignore.getInstance().isIgnored(mask)) {
            reportUser(nick);
            ignoreIfNotSelf(nick, mask);
            return true;
        }
        unignore(nick, mask);
        return false;
    }

    public void addChannel(String channelName)
    {
        this.channelList.add(channelName);
    }

    public boolean isConnected()
    {
        boolean connected = false;
        try {
            connected = this.bot.isConnected();
        } catch (NullPointerException ignore) {}

        return connected;
    }

    public boolean isIrcop() {
        if (this.bot == null) {
            return false;
        }
        boolean ret = false;
        try {
            ret = this.bot.getUserBot().isIrcop();
        } catch (DaoException ignore) {}
        return ret;
    }

    public boolean isChannelOperator(String channel)
    {
        if (this.bot == null) {
            return false;
        }

        try {
            for (org.pircbotx.Channel ch : this.bot.getUserBot().getChannelsHalfOpIn()) {
                if (ch.getName().equalsIgnoreCase(channel)) {
                    return true;
                }
            }
            for (org.pircbotx.Channel ch : this.bot.getUserBot().getChannelsOpIn()) {
                if (ch.getName().equalsIgnoreCase(channel)) {
                    return true;
                }
            }
            for (org.pircbotx.Channel ch : this.bot.getUserBot().getChannelsSuperOpIn()) {
                if (ch.getName().equalsIgnoreCase(channel)) {
                    return true;
                }
            }
            for (org.pircbotx.Channel ch : this.bot.getUserBot().getChannelsOwnerIn()) {
                if (ch.getName().equalsIgnoreCase(channel)) {
                    return true;
                }
            }
        } catch (DaoException ignore) {}

        return false;
    }

    public boolean hasUser(String nick)
    {
        if (this.bot == null) {
            return false;
        }
        boolean hasUser = false;
        try {
            hasUser = this.bot.getUserChannelDao().containsUser(nick);
        } catch (DaoException ignore) {}
        return hasUser;
    }

    public void banAndKick(String nick, String reason)
    {
        banUser(nick);
        kickFromChannels(nick, reason);
    }

    public void kickUser(String nick)
    {
        kickFromChannels(nick, mChatApplication.getStringOrEmpty(R.string.Client_connect_ban_kick));
    }

    public void kickFromChannels(final String nick, final String reason)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                User user = null;
                try {
                    if (bot!= null)
                    user = bot.getUserChannelDao().getUser(nick);
                } catch (DaoException ignore) {}
                if (user == null) {
                    return;
                }
                for (org.pircbotx.Channel ch : bot.getUserChannelDao().getChannels(user)) {
                    try {
                        new OutputChannel(bot, ch)
                                .kick(user, reason);
                    } catch (RuntimeException ignored) {}
                }
            }
        }).start();
    }

    public void notifyCallbacks(String value)
    {
        synchronized (this.callbacks) {
            for (AccessToken.ExtJwtCallback cb : this.callbacks) {
                cb.onResult(value);
            }
        }
    }

    public void partChannel(String channelName)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                org.pircbotx.Channel channel = null;
                try {
                    if (bot!= null)
                    channel =
                            bot.getUserChannelDao()
                                    .getChannel(channelName);
                } catch (DaoException ignore) {}
                if (channel == null) {
                    return;
                }
                channel.send()
                        .part();
            }
        }).start();
    }

    public void clearChannelList()
    {
        Iterator iterator = this.channelList.iterator();

        while (iterator.hasNext()) {
            iterator.next();
            iterator.remove();
        }
    }

    public void removeCallback(AccessToken.ExtJwtCallback cb)
    {
        synchronized (this.callbacks) {
            this.callbacks.remove(cb);
        }
    }

    public void removeChannel(String channelName)
    {
        Iterator iterator = this.channelList.iterator();
        while (iterator.hasNext()) {
            String ch = (String) iterator.next();
            if (
                    ch.equalsIgnoreCase(channelName) ||
                            ch.toLowerCase(Locale.getDefault()).contains(
                                    "/" + channelName.toLowerCase(Locale.getDefault())
                            )
                    ) {
                iterator.remove();
            }
        }
    }

    public void addCallback(AccessToken.ExtJwtCallback cb)
    {
        synchronized (this.callbacks) {
            this.callbacks.add(cb);
        }
    }

    public void sendText(String message, String recipient)
    {
        sendMessage(message, recipient);
    }

    public void sendAction(final String message, final String channel)
    {
        if (!this.isConnected()) return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (bot != null) {
                        bot.sendIRC()
                                .action(channel, message);
                    }
                } catch (RuntimeException ignore) {}
            }
        }).start();
    }

    public void banUser(final String nick) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                User user = null;
                try {
                    if (bot!= null)
                        user = bot.getUserChannelDao().getUser(nick);
                } catch (DaoException ignore) {}
                if (user == null) {
                    return;
                }
                for (org.pircbotx.Channel ch : bot.getUserChannelDao().getChannels(user)) {
                    try {
                        new OutputChannel(bot, ch)
                                .ban("*!*@" + user.getHostname());
                    } catch (RuntimeException ignored) {}
                }
            }
        }).start();
    }

    public void sendTypedMessage(String subject, final String recipient, Message.TYPE_MESSAGE type)
    {
        if (!this.isConnected()) return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (bot != null) {
                    try {
                        bot.sendRaw()
                                .rawLine("PRIVMSG " + recipient + " :\u0001" + type.name() + " " + subject + "\u0001");
                    } catch (RuntimeException ignore) {
                    }
                }
            }
        }).start();
    }

    public void sendMessage(final String sMessage, final String recipient)
    {
        if (!this.isConnected()) return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (bot != null) {
                    try {
                        bot.sendIRC()
                                .message(recipient, sMessage);
                    } catch (RuntimeException ignore) {
                    }
                }
            }
        }).start();
    }

    public void changeMode(String users, final String channel, String modes)
    {
        if (!channel.startsWith("#")) return;

        // repeat the mode letter once per target user, keeping the leading sign
        final String opmodes =
                modes.substring(0, 1) +
                        Joiner
                                .on("")
                                .join(
                                        Collections.nCopies(
                                                users.split(" ").length,
                                                modes.substring(1)
                                        )
                                );

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (bot!= null)
                    bot
                            .getUserChannelDao()
                            .getChannel(channel)
                            .send().setMode(opmodes, users);
                } catch (DaoException ignore) {}
            }
        }).start();
    }

    public void sendRaw(final String raw)
    {
        if (!this.isConnected()) return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (bot != null) {
                    try {
                        bot.sendRaw().rawLine(raw);
                    } catch (RuntimeException ignore) {
                    }
                }
            }
        }).start();
    }

    public void sendClientTag() {
        if (!this.isConnected()) return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                if (bot != null) {
                    if (getServerName().contains("relay-a.")) {
                        sendMessage(getRealname(), "Android");
                        return;
                    }

                    if (getServerName().contains("relay-b.")) {
                        sendMessage(getRealname(), "Android");
                        return;
                    }

                    if (getServerName().contains(".sorcery.net")) {
                        sendMessage(getRealname(), "Cortana");
                    }
                }} catch (RuntimeException ignore) {}
            }
        }).start();

    }

    public Client setIdent(String ident)
    {
        this.ident = ident;
        return this;
    }

    public void quit()
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    bot.stopBotReconnect();
                    bot.sendIRC().quitServer();
                } catch (RuntimeException ignored) {
                } finally {
                    reset();
                }
            }
        }).start();
    }

    public Client setNickname(String nick) 
    {
        if (nick == null) {
            throw new IllegalStateException("Nickname non inserito!");
        }

        this.nickname = nick;
        this.currentNick = nick;
        return this;
    }

    @Subscribe
    public void onEvent(BusNickChangeEvent event)
    {
        if (event.getOldNick().equals(this.currentNick)) {
            this.currentNick = event.getNewNick();
        }
    }

    public Client setNickservPassword(String pass)
    {
        this.nickservPassword = pass;
        return this;
    }
    
    public void setUserMode(String mode)
    {
        if (!isConnected()) return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (bot != null) {
                        switch (mode) {
                            case "all":
                                bot.sendRaw().rawLine("MODE " + getCurrentNick() + " -R");
                                bot.sendRaw().rawLine("MODE " + getCurrentNick() + " -D");
                                break;
                            case "registered":
                                bot.sendRaw().rawLine("MODE " + getCurrentNick() + " +R");
                                bot.sendRaw().rawLine("MODE " + getCurrentNick() + " -D");
                                break;
                            case "none":
                                bot.sendRaw().rawLine("MODE " + getCurrentNick() + " -R");
                                bot.sendRaw().rawLine("MODE " + getCurrentNick() + " +D");
                                break;
                        }
                    }
                } catch (RuntimeException ignore) {}
            }
        }).start();
    }

    public String getSecret()
    {
        return this.secret;
    }

    public Client setRealname(String rn) 
    {
        this.realname = rn;
        return this;
    }

    public ImmutableMap getSharedHostNicks(String channel, String nick)
    {
        if (nick == null) {
            return getSharedHostNicks(channel);
        }
        Map<String, String> nicks = new HashMap();
        nicks.put(nick, getNicksSharingHost(channel, nick));
        return ImmutableMap.copyOf(nicks);
    }

    private ImmutableMap getSharedHostNicks(String channel)
    {
        List<String> channelNicks = new ArrayList<>();
        try {
            if (bot!= null)
            channelNicks.addAll(
                    bot.getUserChannelDao()
                            .getChannel(channel).getUsersNicks()
            );
        } catch (DaoException ignore) {}
        if (channelNicks.isEmpty()) {
            return null;
        }
        Map<String, String> result = new HashMap();
        Set<String> seen = new HashSet();
        for (String user : channelNicks) {
            if (seen.contains(user)) {
                continue;
            }
            String nicks = getNicksSharingHost(channel, user);
            if (nicks != null) {
                for (String name : nicks.split(" ")) {
                    if (!name.isEmpty()) {
                        result.put(user, nicks);
                        seen.add(name);
                    }
                }
            }
        }
        return ImmutableMap.copyOf(result);
    }

    public void setTopic(final String channel, final String topic) 
    {
        if (!isConnected()) return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (bot != null) {
                    try {
                        bot.sendRaw()
                                .rawLine("TOPIC " + channel + " :" + topic);
                    } catch (RuntimeException ignore) {}
                }
            }
        }).start();
    }

    public List getChannelNames() 
    {
        List<String> channels = new ArrayList<>();
        try {
            for (org.pircbotx.Channel ch : bot.getUserBot().getChannels()) {
                channels.add(ch.getName());
            }
        }
        catch(NullPointerException ignore) {}

        return channels;
    }

    public void shunUser(String nick)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (bot != null) {
                            bot.sendRaw().rawLine("SHUN " + nick + " 1h :" +
                                    mChatApplication.getStringOrEmpty(R.string.Client_connect_ban_kick));
                }
            }
        }).start();
    }

    public ImmutableSortedSet getHalfOps(String channelName)
    {
        org.pircbotx.Channel channel = null;
        try {
            if (bot!= null)
            channel =
                    bot.getUserChannelDao()
                            .getChannel(channelName);
        } catch (DaoException ignore) {}
        if (channel == null) {
            return null;
        }
        return channel.getHalfOps();
    }

    public void connectAsync()
    {
        new Thread(){
            @Override
            public void run(){
                connect();
            }
        }.start();
    }

    public String getIdent()
    {
        return this.ident;
    }

    public String getMainChannel()
    {
        return this.mainChannel;
    }

    public String getMask(String nick, int mode)
    {
        UserHostmask userHostmask = null;
        try {
            if (bot!= null)
            userHostmask = bot.getUserChannelDao().getUser(nick);
        } catch (DaoException ignore) {}
        if (userHostmask == null) return null;

        if (mode != 2) {
            return userHostmask.getNick() + "!" + userHostmask.getLogin() +
                    "@" + userHostmask.getHostname();
        }
        // mode 2: host-only mask
        return "*!*@" + userHostmask.getHostname();
    }

    public String getCurrentNick()
    {
        if (this.bot != null) {
            return this.currentNick = this.bot.getNick();
        }
        return this.currentNick;
    }

    @Subscribe
    public void onEvent(BusConnectEvent event) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!nickname.equals(getCurrentNick())) {
                    Log.e(logTag, nickname + " != " + getCurrentNick());
                    if (nickservPassword != null) {
                        sendMessage("RECOVER " + nickname + " " + nickservPassword, "NickServ");
                    }
                    changeNick(nickname);
                }
            }
        }).start();

    }

    @Subscribe
    public void onEvent(BusUserModeEvent event)
    {

        new Thread(new Runnable() {
            @Override
            public void run() {
        if (event.getMode().contains("T") && getServerName().contains("relay-a.") ||
                event.getMode().contains("T") && getServerName().contains("relay-b.")) {
            sendRaw("MODE " + getCurrentNick() + " -T");
        }
            }
        }).start();

    }

    @Subscribe
    public void onEvent(BusEditorMediaMessageEvent event) {


        if ("NOT_REGISTERED".equals(event.getUrl())) {
            return;
        }
        sendTypedMessage(event.getUrl(), event.getConversation(), event.getMessage().getType());
    }

    @Subscribe
    public void onEvent(BusEditorActionEvent event)
    {
        String message = event.getMessage().getText();

        // normalise the typed text before dispatching it
        message = CharMatcher.whitespace().trimFrom(message);

        if (message.isEmpty()) return;
        if (message.startsWith("/")) {
            handleCommand(event.getAction(), message);
        } else {
            sendText(message, event.getAction());
        }
    }

    @Subscribe
    public void onEvent(BusEditorPositionMessageEvent event)
    {
        sendTypedMessage(event.getMessage().getText(), event.getTarget(), event.getMessage().getType());
    }

    @Subscribe
    public void onEvent(BusNickEditorChangeEvent event)
    {
        this.changeNick(event.getNick());
    }

    @Subscribe
    public void onEvent(BusJoinChannelEvent event)
    {
        if (!event.getChannel().startsWith("#")) {
            return;
        }

        Client.getInstance().joinChannel(event.getChannel(), event.getKey());
    }
}
