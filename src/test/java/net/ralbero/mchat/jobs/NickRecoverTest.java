package net.ralbero.mchat.jobs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import net.ralbero.mchat.AppHost;
import net.ralbero.mchat.IrcPeer;
import net.ralbero.mchat.irc.Client;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7 (issue 9): connected under another nick because its own is taken, the app recovers it and changes back. */
@RunWith(RobolectricTestRunner.class)
public class NickRecoverTest {

    @Test
    public void recoversItsNick() throws Exception {
        AppHost.storeLogin("u9c", "pw9c");
        AppHost.launch();
        // The holder takes u9c while the app is still connecting, so the app comes in under
        // another nick.
        try (IrcPeer holder = new IrcPeer("u9c")) {
            assertTrue(AppHost.runUntil(() -> AppHost.lines("#English").contains("INFO: Connesso"), 60000));
            assertNotNull(holder.await(" NICK :Guest", 20));
            // The app has to get u9c back while the holder is still connected.
            assertTrue(AppHost.runUntil(() -> "u9c".equals(Client.getInstance().getCurrentNick()), 20000));
        }
    }
}
