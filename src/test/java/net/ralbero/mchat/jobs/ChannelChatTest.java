package net.ralbero.mchat.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import net.ralbero.mchat.AppHost;
import net.ralbero.mchat.IrcPeer;
import net.ralbero.mchat.R;
import net.ralbero.mchat.adapter.MyPagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;

/** Job 4 (issue 10): channel chat both ways, highlight, action, event lines as the settings say. */
@RunWith(RobolectricTestRunner.class)
public class ChannelChatTest {

    /** Selects the page with this title, as a tap on its tab does, and returns its view. */
    static View page(Activity a, String title) throws Exception {
        Field f = a.getClass().getDeclaredField("adapter");
        f.setAccessible(true);
        MyPagerAdapter adapter = (MyPagerAdapter) f.get(a);
        if (!AppHost.runUntil(() -> adapter.indexOfTitle(title) != -1, 15000)) return null;
        ((androidx.viewpager.widget.ViewPager) a.findViewById(R.id.pager)).setCurrentItem(adapter.indexOfTitle(title));
        AppHost.run(200);
        Fragment frag = adapter.getExistingFragment(adapter.indexOfTitle(title));
        return frag == null ? null : frag.getView();
    }

    /** The last shown row whose text contains the given text: "time|title|text|background id". */
    static String row(View page, String text) {
        ListView list = page.findViewById(R.id.messages_list_view);
        for (int i = list.getAdapter().getCount() - 1; i >= 0; i--) {
            View v = list.getAdapter().getView(i, null, list);
            String m = ((TextView) v.findViewById(R.id.message)).getText().toString();
            if (m.contains(text)) return ((TextView) v.findViewById(R.id.timeText)).getText() + "|"
                    + ((TextView) v.findViewById(R.id.title)).getText() + "|" + m + "|" + Shadows.shadowOf(v.getBackground()).getCreatedFromResId();
        }
        return null;
    }

    static boolean got(IrcPeer peer, String text) throws Exception {
        return AppHost.runUntil(() -> peer.received.stream().anyMatch(l -> l.contains(text)), 15000);
    }

    static void pref(String key, boolean on) {
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences(ctx.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit().putBoolean(key, on).commit();
    }

    static void say(View page, String text, boolean button) {
        TextView field = page.findViewById(R.id.text_field);
        field.setText(text);
        if (button) page.findViewById(R.id.send_button).performClick();
        else field.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    static void rowIs(View page, String text, String title, String shown, int background) {
        String r = row(page, text);
        assertTrue(r, r.matches("\\d\\d:\\d\\d\\|.*"));
        assertEquals(title + "|" + shown + "|" + background, r.substring(6));
    }

    @Test
    public void chatBothWays() throws Exception {
        AppHost.storeLogin("u10a", "pw10a");
        Activity main = AppHost.launch();
        assertTrue(AppHost.runUntil(() -> AppHost.lines("#English").contains("INFO: Connesso"), 60000));
        try (IrcPeer peer = new IrcPeer("u10b"); IrcPeer x = new IrcPeer("x10a")) {
            peer.send("JOIN #job10");
            assertTrue(got(peer, "366"));
            say(page(main, "#English"), "/join #job10", true);
            View page = page(main, "#job10");
            say(page, "hello from u10a", true);
            assertTrue(got(peer, "PRIVMSG #job10 :hello from u10a"));
            say(page, "\u0002bold\u0002 two", false);
            assertTrue(got(peer, "PRIVMSG #job10 :\u0002bold\u0002 two"));
            say(page, "   ", true);
            say(page, "/me waves", true);
            assertTrue(got(peer, "PRIVMSG #job10 :\u0001ACTION waves\u0001"));
            peer.send("PRIVMSG #job10 :\u000304hi\u0003 there");
            peer.send("PRIVMSG #job10 :hey U10A look");
            peer.send("PRIVMSG #job10 :about u10ab");
            peer.send("PRIVMSG #job10 :\u0001ACTION dances\u0001");
            x.send("JOIN #job10");
            x.send("PRIVMSG #job10 :x here");
            assertTrue(AppHost.runUntil(() -> row(page, "x here") != null, 15000));
            x.send("PART #job10");
            String left = "x10a " + main.getString(R.string.has_left);
            assertTrue(AppHost.runUntil(() -> row(page, left) != null, 15000));
            assertFalse(peer.received.stream().anyMatch(l -> l.endsWith("PRIVMSG #job10 :")));
            // ngircd paces a client's burst of lines: wait for the peer's last one
            assertTrue(AppHost.runUntil(() -> row(page, "dances") != null, 15000));
            AppHost.run(500);
            rowIs(page, "hello from u10a", "u10a scrive:", "hello from u10a", R.drawable.LightYellow);
            rowIs(page, "bold two", "u10a scrive:", "bold two", R.drawable.LightYellow);
            rowIs(page, "waves", "Azione", "u10a waves", R.drawable.LightSteelBlue);
            rowIs(page, "hi there", "@u10b scrive:", "hi there", R.drawable.FloralWhite);
            rowIs(page, "hey U10A", "@u10b scrive:", "hey U10A look", R.drawable.LawnGreen);
            rowIs(page, "u10ab", "@u10b scrive:", "about u10ab", R.drawable.FloralWhite);
            rowIs(page, "dances", "Azione", "@u10b dances", R.drawable.action_background);
            rowIs(page, left, "PART", left, R.drawable.DarkGoldenRod);
            assertEquals(null, row(page, main.getString(R.string.has_joined_the_channel)));

            pref("PREF_SHOW_PARTQUIT", false);
            x.send("JOIN #job10");
            x.send("PRIVMSG #job10 :x again");
            assertTrue(AppHost.runUntil(() -> row(page, "x again") != null, 15000));
            x.send("PART #job10");
            peer.send("PRIVMSG #job10 :after part");
            assertTrue(AppHost.runUntil(() -> row(page, "after part") != null, 15000));
            assertEquals(1, AppHost.lines("#job10").stream().filter(l -> l.contains(left)).count());
        }
    }
}
