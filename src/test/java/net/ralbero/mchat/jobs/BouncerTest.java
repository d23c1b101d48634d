/*
 * Checks that, with the bouncer preferences on, the app reaches the network through the bouncer
 * host and that chat in #English still works both ways. The preferences are written straight into
 * the default preferences file before launch. The test then checks the port fallback and waits for
 * the connection and the join. Last, a second IRC client trades one line in each direction with
 * the app.
 */
package net.ralbero.mchat.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import net.ralbero.mchat.AppHost;
import net.ralbero.mchat.IrcPeer;
import net.ralbero.mchat.PreferenceArchive;
import net.ralbero.mchat.irc.Client;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 3, bouncer branch (issue 24): with the Bouncer settings the app connects through the user's ZNC. */
@RunWith(RobolectricTestRunner.class)
public class BouncerTest {

    @Test
    public void connectsThroughTheBouncer() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The file name is the package name plus "_preferences", the default preferences file, so
        // these values are in place before AppHost.launch starts the app.
        ctx.getSharedPreferences(ctx.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("PREF_USE_BNC", true).putString("PREF_BNC_HOSTNAME", "bnc.example")
                .putString("PREF_BNC_PASSWORD", "dave:davebnc").commit();
        // with no port typed yet, the bouncer's port is the networks' TLS port
        assertEquals(6697, PreferenceArchive.getInstance().getBncPort());
        // The port is written only after the fallback check, because that assertion needs the key
        // to be absent.
        ctx.getSharedPreferences(ctx.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putString("PREF_BNC_PORT", "6698").commit();
        AppHost.storeLogin("dave", null);
        Activity main = AppHost.launch();
        assertTrue(AppHost.runUntil(() -> AppHost.lines("#English").contains("INFO: Connesso"), 60000));
        assertTrue(AppHost.runUntil(() -> Client.getInstance().getChannelNames().contains("#English"), 20000));
        try (IrcPeer peer = new IrcPeer("x21a")) {
            peer.send("JOIN #English CHANNEL_KEY");
            // The peer waits for its end-of-names reply (366) so that it is in the channel before
            // the app speaks, and so it receives the PRIVMSG.
            assertTrue(ChannelChatTest.got(peer, " 366 "));
            // the line reaches the network from the bouncer's own account
            ChannelChatTest.say(ChannelChatTest.page(main, "#English"), "hello through the bouncer", true);
            assertTrue(ChannelChatTest.got(peer, ":dave!~dave@127.0.0.1 PRIVMSG #English :hello through the bouncer"));
            peer.send("PRIVMSG #English :hello dave");
            assertTrue(AppHost.runUntil(() -> AppHost.lines("#English").contains("x21a: hello dave"), 15000));
        }
    }
}
