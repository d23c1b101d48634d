package net.ralbero.mchat.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.Socket;

import net.ralbero.mchat.AppHost;
import net.ralbero.mchat.IrcPeer;
import net.ralbero.mchat.PreferenceArchive;
import net.ralbero.mchat.R;
import net.ralbero.mchat.util.RewardManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 16: the reward is claimed once per 4-hour window: points, toast and announcement; a second claim is refused. */
@RunWith(RobolectricTestRunner.class)
public class RewardTest {

    @Test
    public void claimOncePerWindow() throws Exception {
        boolean fresh = !taken(443); // this JVM starts its own stand-ins, so u19a has not claimed yet
        AppHost.storeLogin("u19a", "pw19a");
        AppHost.showNotices();
        Activity main = AppHost.launch();
        assertTrue(AppHost.identified("u19a"));
        assertTrue(AppHost.runUntil(() -> AvatarTest.menu(main).findItem(R.id.closeP4).isVisible(), 30000));
        try (IrcPeer peer = new IrcPeer("u19b")) {
            peer.send("JOIN #English CHANNEL_KEY");
            // 366 ends the NAMES reply, so the peer is in the channel before the claim
            // announcement is sent.
            assertNotNull(peer.await(" 366 ", 10));
            assertTrue(AvatarTest.menu(main).findItem(R.id.reward).isEnabled());
            TextView text = claim(main);
            // The window ends at the next multiple of 4 hours since the epoch, for example 14:30
            // UTC gives 16:00 UTC.
            long now = System.currentTimeMillis(), end = now - now % (4 * 3600_000L) + 4 * 3600_000L; // UTC 4-hour window
            String claimed = main.getString(R.string.reward_claimed) + "\n"
                    + main.getString(R.string.reward_remaining, RewardManager.getInstance().formatRemaining(end));
            // Success is required only on a fresh run. Otherwise either path ends at the cooldown
            // check below.
            if (fresh) assertEquals(claimed, text.getText().toString());
            // In the shared development stand-in an earlier run may have spent this window's claim already.
            if (text.getText().toString().equals(claimed)) {
                assertEquals(main.getString(R.string.reward_got_points, 50), ShadowToast.getTextOfLatestToast());
                assertTrue(peer.await("Ho riscattato il mio premio, +50 punti!", 10).startsWith(":u19a!"));
                assertFalse(AvatarTest.menu(main).findItem(R.id.reward).isEnabled());
                Dialog first = ShadowDialog.getLatestDialog();
                assertTrue(AppHost.runUntil(() -> !first.isShowing(), 10000)); // it closes after showing the points
                // As on another install: the app no longer knows of the claim, the server still does.
                PreferenceArchive.getInstance().getDefaultPreferences().edit()
                        .remove("reward_last_claim_time").remove("reward_next_reset_long").commit();
                // The item turns enabled again once only these two keys are gone.
                assertTrue(AvatarTest.menu(main).findItem(R.id.reward).isEnabled());
                text = claim(main);
            }
            // Both paths end here, with the server refusing a second claim in the same window.
            assertEquals(main.getString(R.string.reward_err_cooldown), text.getText().toString());
        }
    }

    /** Opens the reward dialog from the channel menu. */
    static TextView open(Activity main) throws Exception {
        AvatarTest.menu(main).performIdentifierAction(R.id.reward, 0);
        AppHost.run(300);
        return ShadowDialog.getLatestDialog().findViewById(R.id.rewardText);
    }

    /** Opens the dialog, checks that the reward shows as available, claims it and waits for the answer. */
    static TextView claim(Activity main) throws Exception {
        TextView text = open(main);
        assertEquals(main.getString(R.string.reward_available), text.getText().toString());
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.rewardButton).performClick();
        String loading = main.getString(R.string.reward_loading);
        // Waits until the text leaves the loading state, whether the answer is success or an
        // error.
        assertTrue(AppHost.runUntil(() -> !loading.equals(text.getText().toString()), 20000));
        return text;
    }

    /**
     * True when something already accepts connections on this loopback port. Any failure to
     * connect counts as free.
     */
    static boolean taken(int port) {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
