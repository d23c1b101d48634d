package net.ralbero.mchat.jobs;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.widget.ListView;

import net.ralbero.mchat.AppHost;
import net.ralbero.mchat.IrcPeer;
import net.ralbero.mchat.R;
import net.ralbero.mchat.adapter.MyPagerAdapter;
import net.ralbero.mchat.events.BusUnreadMessage;
import net.ralbero.mchat.irc.events.BusActionEvent;
import net.ralbero.mchat.irc.events.BusMessageEvent;
import net.ralbero.mchat.irc.events.BusPrivateMessageEvent;
import net.ralbero.mchat.irc.events.MyQueue;
import net.ralbero.mchat.service.ClientService;
import net.ralbero.mchat.view.mChatView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.viewpager.widget.ViewPager;

/** Job 11: while the chat screen is away lines queue and notify; back on it (or at the bottom) they show. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private final List<String> unread = new ArrayList<>();

    @Subscribe
    public void onEvent(BusUnreadMessage e) { unread.add(e.getConversation()); }

    private static Context ctx() { return RuntimeEnvironment.getApplication(); }

    private static Notification notification() {
        return Shadows.shadowOf(ctx().getSystemService(NotificationManager.class)).getNotification(1);
    }

    private static String shown(String extra) { return notification().extras.getString(extra); }

    private static void pref(String key, boolean value) {
        ctx().getSharedPreferences(ctx().getPackageName() + "_preferences", Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }

    private static boolean queued(String text) {
        try {
            for (Object e : MyQueue.getInstance())
                if (text.equals(e instanceof BusMessageEvent m ? m.getText() : e instanceof BusActionEvent a ? a.getMessage()
                        : e instanceof BusPrivateMessageEvent p ? p.getText() : null)) return true;
        } catch (RuntimeException changedMeanwhile) { /* look again */ }
        return false;
    }

    /** Sends a line and waits until the app queued it, so that lines come one by one. */
    private static void say(IrcPeer peer, String target, String text) throws Exception {
        peer.send("PRIVMSG " + target + " :" + text);
        assertTrue(AppHost.runUntil(() -> queued(text), 10000));
    }

    @Test
    public void queuesNotifiesAndShowsOnReturn() throws Exception {
        AppHost.storeLogin("u14a", "pw14a");
        Activity main = AppHost.launch();
        assertTrue(AppHost.runUntil(() -> AppHost.lines("#English").contains("INFO: Connesso"), 60000));
        var screen = AppHost.controllers.get(0);
        EventBus.getDefault().register(this);
        try (IrcPeer peer = new IrcPeer("x14a")) {
            // Away (Home): lines queue; a plain line or the nick inside a word does not notify, a highlight does.
            screen.pause().stop();
            say(peer, "#English", "bg plain line");
            say(peer, "#English", "bg about u14abc");
            AppHost.run(500);
            assertNull(notification());
            say(peer, "#English", "bg hi u14a!");
            assertTrue(AppHost.runUntil(() -> notification() != null, 10000));
            assertEquals(ctx().getString(R.string.app_channel_message), shown(Notification.EXTRA_TITLE));
            assertEquals("Da <x14a> bg hi u14a!", shown(Notification.EXTRA_TEXT));
            assertEquals(mChatView.class.getName(), Shadows.shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName());
            assertFalse(AppHost.lines("#English").contains("x14a: bg plain line"));

            // Media sent to the user names the sender and link; with previews off, only the sender.
            String link = "https://storage.example/bg/v.m4a?X-Amz-Signature=1";
            peer.send("PRIVMSG u14a :\u0001VOICE_MESSAGE " + link + "\u0001");
            assertTrue(AppHost.runUntil(() -> ("Da <x14a> " + link).equals(shown(Notification.EXTRA_TEXT)), 10000));
            assertEquals(ctx().getString(R.string.app_private_message), shown(Notification.EXTRA_TITLE));
            pref("PREF_SHOW_NOTIFICATION_PREVIEW", false);
            say(peer, "u14a", "bg secret");
            assertTrue(AppHost.runUntil(() -> "Da x14a".equals(shown(Notification.EXTRA_TEXT)), 10000));

            // Back on the screen: the notification goes and every queued line shows once, in order.
            screen.restart().resume();
            assertTrue(AppHost.runUntil(() -> AppHost.lines("x14a").contains("x14a: bg secret"), 10000));
            assertNull(notification());
            List<String> lines = new ArrayList<>(AppHost.lines("#English"));
            lines.removeIf(l -> !l.startsWith("x14a: bg "));
            assertEquals(List.of("x14a: bg plain line", "x14a: bg about u14abc", "x14a: bg hi u14a!"), lines);

            // Scrolled up: new lines wait (the screen is told of unread lines) until back at the bottom.
            MyPagerAdapter pages = (MyPagerAdapter) ((ViewPager) main.findViewById(R.id.pager)).getAdapter();
            ListView list = pages.getExistingFragment(pages.indexOfTitle("#English")).getView().findViewById(R.id.messages_list_view);
            for (int i = 0; i < 10; i++) peer.send("PRIVMSG #English :filler " + i);
            assertTrue(AppHost.runUntil(() -> list.getCount() >= 8, 15000));
            list.setSelection(list.getCount() - 1);
            assertTrue(AppHost.runUntil(() -> AppHost.lines("#English").contains("x14a: filler 9"), 10000));
            list.setSelection(0);
            AppHost.run(500);
            say(peer, "#English", "up one");
            say(peer, "#English", "up two");
            AppHost.run(500);
            assertFalse(AppHost.lines("#English").contains("x14a: up one"));
            assertTrue(unread.contains("#English"));
            assertNull(notification());
            list.setSelection(list.getCount() - 1);
            assertTrue(AppHost.runUntil(() -> AppHost.lines("#English").contains("x14a: up two"), 10000));
            lines = AppHost.lines("#English");
            assertEquals(lines.indexOf("x14a: up one") + 1, lines.indexOf("x14a: up two"));

            // Notifications off: none. Critical memory drops at most 500 droppable events (channel
            // actions), oldest first, and keeps private messages.
            pref("PREF_SHOW_NOTIFICATION", false);
            screen.pause().stop();
            say(peer, "u14a", "bg kept");
            for (int i = 0; i < 510; i++) EventBus.getDefault().post(new BusActionEvent("#English", "x14b", "dance " + i, System.currentTimeMillis(), false));
            AppHost.run(500);
            assertNull(notification());
            for (Service s : AppHost.services) if (s instanceof ClientService) s.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
            assertTrue(queued("bg kept"));
            assertFalse(queued("dance 0"));
            assertTrue(queued("dance 509"));
            screen.restart().resume();
            assertTrue(AppHost.runUntil(() -> AppHost.lines("#English").contains("x14b: dance 509"), 10000));
            assertEquals(1, Collections.frequency(AppHost.lines("x14a"), "x14a: bg kept"));
        }
    }
}
