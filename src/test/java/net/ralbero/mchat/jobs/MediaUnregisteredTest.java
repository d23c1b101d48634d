/*
 * Checks that a nick with no stored password cannot send a picture in #English. Once the app is
 * connected, a picture is sent from the chat screen. The app must then show its must-be-registered
 * line, and a second IRC client joined to the channel must receive no IMAGE_MESSAGE. No line from
 * the app's own nick may appear either.
 */
package net.ralbero.mchat.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import net.ralbero.mchat.AppHost;
import net.ralbero.mchat.IrcPeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 12 (issue 15): a nick not identified to an account gets the "must be registered" line and sends nothing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaUnregisteredTest {

    @Test
    public void unregisteredNickSendsNothing() throws Exception {
        // With no password the nick stays unidentified, which is the case under test.
        AppHost.storeLogin("x15b", null);
        Activity main = AppHost.launch();
        try (IrcPeer peer = new IrcPeer("x15c")) {
            peer.send("JOIN #English CHANNEL_KEY");
            assertTrue(AppHost.runUntil(() -> AppHost.lines("#English").contains("INFO: Connesso"), 60000));
            // The extra two seconds after the connect line let the join settle before the picture
            // goes out.
            AppHost.run(2000);
            MediaTest.sendPicture(main);
            assertTrue(AppHost.runUntil(() -> AppHost.lines("#English").stream()
                    .anyMatch(l -> l.startsWith("INFO: Devi essere registrato per inviare file")), 15000));
            // A null result means the joined client saw no line containing IMAGE_MESSAGE during
            // the short wait.
            assertNull(peer.await("IMAGE_MESSAGE", 3));
            // The refused send must also leave no echoed line of the app's own nick in the
            // channel.
            assertFalse(AppHost.lines("#English").stream().anyMatch(l -> l.startsWith("x15b: ")));
        }
    }
}
