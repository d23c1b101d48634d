/*
 * Types slash commands into a conversation and checks what the app shows and what the server or a
 * peer client receives. The helpers reach the activity's private adapter and pager by reflection,
 * switch to a conversation's page and tap send. shows polls a conversation's in-memory lines for
 * up to ten seconds. The test waits for the connection and has a peer join #English so that whois
 * and private messages have a target. It then opens #job12, where the app is operator, to try
 * mode, topic and refused commands.
 */
package net.ralbero.mchat.jobs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;
import android.widget.TextView;

import net.ralbero.mchat.AppHost;
import net.ralbero.mchat.IrcPeer;
import net.ralbero.mchat.R;
import net.ralbero.mchat.adapter.MyPagerAdapter;
import net.ralbero.mchat.irc.Client;
import net.ralbero.mchat.util.NonSwipeableViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

/** Job 6 (issue 12): commands typed in a conversation, answered locally or sent to the server, and server replies. */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {

    /**
     * getDeclaredField looks only at the activity's own class and not its superclasses, so the
     * named field must be declared directly there or NoSuchFieldException is thrown.
     */
    static Object field(Activity a, String name) throws Exception {
        Field f = a.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(a);
    }

    /** Types the text in the conversation's page (shown first) and taps send. */
    static void type(Activity a, String conversation, String text) throws Exception {
        MyPagerAdapter adapter = (MyPagerAdapter) field(a, "adapter");
        ((NonSwipeableViewPager) field(a, "viewPager")).setCurrentItem(adapter.indexOfTitle(conversation));
        // The pause lets the pager create the page's fragment, so getExistingFragment has a view
        // to return on the next line.
        AppHost.run(300);
        Fragment page = adapter.getExistingFragment(adapter.indexOfTitle(conversation));
        ((TextView) page.getView().findViewById(R.id.text_field)).setText(text);
        page.getView().findViewById(R.id.send_button).performClick();
    }

    static boolean shows(String conversation, String text) throws Exception {
        return AppHost.runUntil(() -> AppHost.lines(conversation).stream().anyMatch(l -> l.contains(text)), 10000);
    }

    @Test
    public void commandsInAConversation() throws Exception {
        AppHost.storeLogin("u12a", "pw12a");
        Activity main = AppHost.launch();
        assertTrue(AppHost.runUntil(() -> AppHost.lines("#English").contains("INFO: Connesso"), 60000));
        try (IrcPeer peer = new IrcPeer("u12b")) {
            peer.send("JOIN #English CHANNEL_KEY");
            // Both conditions are needed: the client must know u12b and be in #English before any
            // command names the peer.
            assertTrue(AppHost.runUntil(() -> Client.getInstance().hasUser("u12b") && Client.getInstance().getChannelNames().contains("#English"), 20000));

            type(main, "#English", "/help");
            assertTrue(shows("#English", "INFO: /me <message>\n/raw <message>"));
            type(main, "#English", "/whois u12b");
            assertTrue(shows("#English", "INFO: u12b!~u12b@127.0.0.1\npeer\n#English"));
            type(main, "#English", "/msg u12b hello twelve");
            assertNotNull(peer.await(" PRIVMSG u12b :hello twelve", 10));
            type(main, "#English", "/raw PRIVMSG u12b :raw twelve");
            assertNotNull(peer.await(" PRIVMSG u12b :raw twelve", 10));
            // 401 shows in the conversation named
            type(main, "#English", "/msg nobody12 hi");
            // The error reply for an unknown nick lands in a conversation titled with that nick,
            // not in #English where the command was typed.
            assertTrue(shows("nobody12", "INFO: Nick o canale inesistente"));

            // another command goes raw without its slash: JOIN opens a channel where the app is operator
            type(main, "#English", "/join #job12");
            MyPagerAdapter adapter = (MyPagerAdapter) field(main, "adapter");
            assertTrue(AppHost.runUntil(() -> adapter.indexOfTitle("#job12") >= 0, 10000));
            peer.send("JOIN #job12");
            // A count of two means the peer's join has been seen, so /op has a member to act on.
            assertTrue(AppHost.runUntil(() -> Client.getInstance().getUserCount("#job12") == 2, 10000));
            type(main, "#job12", "/op u12b");
            assertNotNull(peer.await(" MODE #job12 +o u12b", 10));
            type(main, "#job12", "/topic twelve topic");
            assertNotNull(peer.await(" TOPIC #job12 :twelve topic", 10));
            assertTrue(shows("#job12", "INFO: twelve topic"));
            // /g and /s go out as GLINE and SHUN: ngircd refuses GLINE to a non-operator (481) and knows no SHUN (421)
            type(main, "#job12", "/g u12b");
            type(main, "#job12", "/s u12b");
            // Neither refusal is checked as a shown line. The Robolectric log is read instead,
            // once for the parsed 481 code and once for the raw 421 line that names SHUN.
            assertTrue(AppHost.runUntil(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("ServerResponse code=481")), 10000));
            assertTrue(AppHost.runUntil(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains(" 421 u12a SHUN :")), 10000));
        }
    }

}
