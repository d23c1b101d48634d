/*
 * Drives private conversations through the running app against real IRC clients. One client
 * exchanges messages with the app's query page. Notices are checked with the show-notice setting
 * first off and then on. A second client checks that replies stay private, and that once it is
 * ignored its later lines are dropped. Two fake radar matches then check that a new nick adds a
 * page and a known nick only brings its page back.
 */
package net.ralbero.mchat.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import net.ralbero.mchat.AppHost;
import net.ralbero.mchat.IrcPeer;
import net.ralbero.mchat.R;
import net.ralbero.mchat.irc.message.Message;
import net.ralbero.mchat.view.RadarActivity;
import net.ralbero.mchat.view.mChatView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/** Job 5 (issue 11): private conversations open a query page; notices as the setting says; filtered senders. */
@RunWith(RobolectricTestRunner.class)
public class QueryTest {

    /**
     * Returns the focused page's title and the page count as one string, for example "x11b/5", so
     * a single assertEquals checks both.
     */
    static String current(Activity main) {
        ViewPager pager = main.findViewById(R.id.pager);
        return pager.getAdapter().getPageTitle(pager.getCurrentItem()) + "/" + pager.getAdapter().getCount();
    }

    /**
     * Lists every page title separated by spaces; it serves only as the failure message showing
     * which pages existed.
     */
    static String titles(Activity main) {
        ViewPager pager = main.findViewById(R.id.pager);
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) all.append(pager.getAdapter().getPageTitle(i)).append(' ');
        return all.toString();
    }

    /** The radar screen's chat button for a match: its intent reaches the open chat screen (single top). */
    static void chatWithMatch(Activity main, String nick) throws Exception {
        // Opens the radar screen from the #English page's radar button.
        ChannelChatTest.page(main, "#English").findViewById(R.id.fabRadar).performClick();
        AppHost.run(500);
        // The newest entry in AppHost.activities is taken to be the radar screen just started.
        Activity radar = AppHost.activities.get(AppHost.activities.size() - 1);
        assertTrue(radar instanceof RadarActivity);
        // handleMatch is not public, so it is called by reflection to fake a match for the given
        // nick with gender "M", age 30 and intent "friends".
        Method match = RadarActivity.class.getDeclaredMethod("handleMatch", String.class, String.class, int.class, String.class, boolean.class);
        match.setAccessible(true);
        match.invoke(radar, nick, "M", 30, "friends", false);
        radar.findViewById(R.id.chatButton).performClick();
        // The started intent is not launched as a new screen. Instead it is handed to the existing
        // chat activity through onNewIntent, as a single-top launch would be, after checking that
        // the radar screen finished itself.
        Intent intent = Shadows.shadowOf(radar).getNextStartedActivity();
        assertTrue(radar.isFinishing());
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(main, intent);
        AppHost.run(300);
    }

    @Test
    public void queryBothWays() throws Exception {
        AppHost.storeLogin("u11a", "pw11a");
        Activity main = AppHost.launch();
        assertTrue(AppHost.runUntil(() -> AppHost.lines("#English").contains("INFO: Connesso"), 60000));
        // u11b is the query partner. x11a is a bystander that must not see the replies, and is
        // later the sender that gets ignored.
        try (IrcPeer peer = new IrcPeer("u11b"); IrcPeer other = new IrcPeer("x11a")) {
            peer.send("PRIVMSG u11a :hello u11a");
            View page = ChannelChatTest.page(main, "u11b");
            assertTrue(AppHost.runUntil(() -> ChannelChatTest.row(page, "hello u11a") != null, 15000));
            // The incoming line must be labelled with the sender's "scrive:" caption.
            assertTrue(ChannelChatTest.row(page, "hello u11a").contains("|u11b scrive:|hello u11a|"));
            ((TextView) page.findViewById(R.id.text_field)).setText("hi back");
            page.findViewById(R.id.send_button).performClick();
            assertTrue(ChannelChatTest.got(peer, "PRIVMSG u11b :hi back"));
            assertTrue(AppHost.runUntil(() -> ChannelChatTest.row(page, "hi back") != null, 5000));
            assertTrue(ChannelChatTest.row(page, "hi back").contains("|u11a scrive:|hi back|"));

            // This notice arrives while PREF_SHOW_NOTICE is still off, so it must be missing from
            // the final list.
            peer.send("NOTICE u11a :notice while off");
            peer.send("PRIVMSG u11a :mark one");
            // "mark one" is the marker to wait for. The extra half second lets the earlier notice
            // be handled before the setting changes.
            assertTrue(AppHost.runUntil(() -> AppHost.lines("u11b").contains("u11b: mark one"), 15000));
            AppHost.run(500);
            // From here on notices are shown, so "notice while on" is expected as a query line.
            ChannelChatTest.pref("PREF_SHOW_NOTICE", true);
            peer.send("NOTICE u11a :notice while on");
            // The final list has no line for this text, so a sender's message written like a join
            // command must not show in the query.
            peer.send("PRIVMSG u11a :join #secret CHANNEL_KEY");
            peer.send("PRIVMSG u11a :mark two");
            ((TextView) page.findViewById(R.id.text_field)).setText("/msg u11a note to self");
            page.findViewById(R.id.send_button).performClick();
            ((TextView) page.findViewById(R.id.text_field)).setText("after self");
            page.findViewById(R.id.send_button).performClick();
            assertTrue(ChannelChatTest.got(peer, "PRIVMSG u11b :after self"));
            assertTrue(AppHost.runUntil(() -> AppHost.lines("u11b").contains("u11a: after self"), 15000));
            AppHost.run(1000);
            // PircBotX hands events to listeners on a thread pool, so lines of one sender may swap places
            assertEquals(new HashSet<>(Arrays.asList("u11b: hello u11a", "u11a: hi back", "u11b: mark one", "u11b: notice while on",
                    "u11b: mark two", "u11a: after self")), new HashSet<>(AppHost.lines("u11b")));
            // The set comparison would hide a duplicated line, so the list size is checked
            // separately: six lines exactly.
            assertEquals(6, AppHost.lines("u11b").size());
            assertEquals(Collections.emptyList(), AppHost.lines("u11a"));
            // The reply went only to the query partner, never to the other client.
            assertFalse(other.received.stream().anyMatch(l -> l.contains("hi back")));
            other.send("PRIVMSG u11a :before ignore");
            assertTrue(AppHost.runUntil(() -> AppHost.lines("x11a").contains("x11a: before ignore"), 15000));

            // The message is built by hand to stand for the tapped line, then run through the
            // line's ignore action.
            Message line = new Message("before ignore", "x11a", "x11a", 0, Message.TYPE_MESSAGE.QUERY);
            ((mChatView) main).handleMessageAction(R.id.ignore, 0, line, "x11a");
            other.send("PRIVMSG u11a :after ignore");
            // The server answers the PING only after handling the earlier PRIVMSG from the same
            // connection. So once PONG arrives, "after ignore" has already been relayed, and the
            // two-second run gives the app time to drop it.
            other.send("PING :done");
            assertTrue(ChannelChatTest.got(other, "PONG"));
            AppHost.run(2000);
            // Only the line from before the ignore remains in x11a's query.
            assertEquals(Collections.singletonList("x11a: before ignore"), AppHost.lines("x11a"));

            // a new match adds its page, a known one shows its page again
            int pages = ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount();
            // A new match adds one page and focuses it. Matching u11b again focuses its existing
            // page, so the count stays at pages + 1.
            chatWithMatch(main, "x11b");
            assertEquals(titles(main), "x11b/" + (pages + 1), current(main));
            chatWithMatch(main, "u11b");
            assertEquals(titles(main), "u11b/" + (pages + 1), current(main));
        }
    }
}
