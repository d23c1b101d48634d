/*
 * Checks the first connection from start to finish. The connecting line must come before the
 * connected line, NickServ must confirm identification with the stored password, and a peer's
 * WHOIS must show the expected user and realname. It must also list both channels joined, and a
 * nick change from the menu must not send IDENTIFY. The peer reads WHOIS numerics 311 and 319
 * through await. count tallies the lines that contain a text, so repeats can be caught.
 */
package net.ralbero.mchat.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import net.ralbero.mchat.AppHost;
import net.ralbero.mchat.IrcPeer;
import net.ralbero.mchat.R;
import net.ralbero.mchat.irc.Client;
import net.ralbero.mchat.util.Installation;
import net.ralbero.mchat.util.RealnameParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Job 3 (issue 9): connect over TLS with login and realname, join main and country channel, identify, change nick. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    static long count(List<String> lines, String text) {
        return lines.stream().filter(l -> l.contains(text)).count();
    }

    @Test
    public void connectsJoinsIdentifiesAndChangesNick() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Gender, age and province set here are checked later in the parsed realname. Notices are
        // switched on, and the NickServ checks below rely on that.
        ctx.getSharedPreferences(ctx.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putString("PREF_GENDER", "F").putString("PREF_AGE", "27").putString("PREF_PROVINCE", "RM")
                .putBoolean("PREF_SHOW_NOTICE", true).commit();
        AppHost.storeLogin("u9a", "pw9a");
        Activity main = AppHost.launch();
        assertTrue(AppHost.runUntil(() -> AppHost.lines("#English").contains("INFO: Connesso"), 60000));
        List<String> lines = AppHost.lines("#English");
        int connecting = lines.indexOf("INFO: " + ctx.getString(R.string.msg_connecting));
        // indexOf gives -1 for a missing line, so the check requires the connecting line to exist
        // and to come first. The whole list is the failure message.
        assertTrue(lines.toString(), connecting >= 0 && connecting < lines.indexOf("INFO: Connesso"));

        try (IrcPeer peer = new IrcPeer("x9a")) {
            // NickServ says u9a is registered: the stored password is sent and NickServ confirms
            assertTrue(AppHost.runUntil(() -> AppHost.lines("NickServ").contains("NickServ: You are now identified for u9a."), 15000));

            // login = md5(installation id)[0..10], realname readable back; main channel and #USA (en_US) joined
            assertTrue(AppHost.runUntil(() -> Client.getInstance().getChannelNames().size() == 2, 20000));
            peer.send("WHOIS u9a");
            String whois = peer.await(" 311 x9a u9a ", 10);
            // With a limit of 8, split keeps a realname that contains spaces whole in w[7]. For
            // ":srv 311 x9a u9a ~user host * :real", w[4] is "~user" and w[7] is ":real", and
            // substring(1) drops the colon.
            String[] w = whois.split(" ", 8);
            // The expected user field is a tilde followed by the first ten characters of the md5
            // of this installation's id.
            assertEquals("~" + Installation.md5(Installation.getInstallationId(ctx)).substring(0, 10), w[4]);
            RealnameParser.ParsedRealname real = RealnameParser.parse(w[7].substring(1));
            assertEquals("F 27 RM", real.gender + " " + real.age + " " + real.province);
            String channels = peer.await(" 319 x9a u9a ", 10);
            assertTrue(channels, channels.contains("#English") && channels.contains("#USA"));

            // nick dialog from the menu: u9b is registered too, but it is not the stored nick: no IDENTIFY
            main.onOptionsItemSelected(new RoboMenuItem(R.id.nick));
            AppHost.run(500);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.new_nick)).setText("u9b");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Exactly one nick-change line is required, so a duplicated NICK event would fail
            // here.
            assertTrue(AppHost.runUntil(() -> count(AppHost.lines("#English"), "u9a " + ctx.getString(R.string.changed_nicks_to) + " u9b") == 1, 15000));
            assertEquals("u9b", Client.getInstance().getCurrentNick());
            // Two "registered and protected" notices are expected: one for u9a at connect and one
            // for u9b after the change.
            assertTrue(AppHost.runUntil(() -> count(AppHost.lines("NickServ"), "registered and protected") == 2, 15000));
            // The three-second wait gives any late reply about u9b time to arrive before checking
            // that no NickServ line names it.
            AppHost.run(3000);
            assertFalse(AppHost.lines("NickServ").toString(), AppHost.lines("NickServ").toString().contains("u9b"));
        }
    }
}
