package net.ralbero.mchat.jobs;

import static org.junit.Assert.assertTrue;

import net.ralbero.mchat.AppHost;
import net.ralbero.mchat.IrcPeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3: with a nick saved, the app connects over TLS, joins the main channel with its key and says so. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    @Test
    public void connectsAndJoinsTheMainChannel() throws Exception {
        AppHost.storeLogin("u9a", "pw9a");
        AppHost.launch();
        assertTrue(AppHost.runUntil(() -> AppHost.lines("#English").contains("INFO: Connesso"), 30000));
        try (IrcPeer peer = new IrcPeer("u9b")) {
            peer.send("NAMES #English");
            assertTrue(peer.await("u9a", 10) != null);
        }
    }
}
