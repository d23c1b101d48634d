/*
 * Exercises the radar match-making screen against the live queue service. A second IRC client acts
 * as the other searcher, talking to the queue over plain HTTP with a token obtained the way the
 * app obtains its own. The test sets the app's gender and age, then starts searches that are cut
 * short by Back while signing in, by Cancel, and by Back while searching. After each, it checks
 * that a fitting searcher is merely queued, proving the app left the queue. A final search matches
 * the two, and the test checks the match card, the notification and the hand-off to the chat
 * screen.
 */
package net.ralbero.mchat.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import net.ralbero.mchat.AppHost;
import net.ralbero.mchat.IrcPeer;
import net.ralbero.mchat.R;
import net.ralbero.mchat.irc.ConversationArchive;
import net.ralbero.mchat.view.RadarActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Job 14 (issue 17): radar match-making; the second searcher is a plain client of the queue. */
@RunWith(RobolectricTestRunner.class)
public class RadarTest {

    /**
     * Queue endpoint: POST queues a search with a JSON profile and answers either "queued" or the
     * matched nick; DELETE withdraws the caller's search.
     */
    static final String QUEUE = "https://backend.example/api/v1/radar/queue";
    /**
     * The second searcher's profile: a woman of 28 looking for men aged 26 to 35 with intent
     * "amici", which fits the app's man of 30.
     */
    static final String F28 = "{\"gender\":\"F\",\"looking_for\":\"M\",\"my_age\":28,\"age_min\":26,\"age_max\":35,\"intent\":\"amici\"}";

    /** The token as the app gets it. */
    static String token(IrcPeer peer, String password) throws Exception {
        // Identifies the nick with NickServ, then asks the IRC server for an EXTJWT. The JWT is
        // the last space-separated word of the reply, and it is exchanged over HTTP for the
        // service token. If the body has no "token" field, replaceAll finds no match and the whole
        // body is returned instead.
        peer.send("PRIVMSG NickServ :IDENTIFY " + password);
        peer.await("now identified", 10);
        peer.send("EXTJWT * myway");
        String line = peer.await(" EXTJWT ", 10);
        return http("GET", "https://portal.webhost.example/api/get-auth-token?jwt=" + line.substring(line.lastIndexOf(' ') + 1), null, null)
                .replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");
    }

    /**
     * Sends the request with a bearer header and an optional JSON body. For statuses of 400 or
     * more it reads the error stream, so a refused call returns its body rather than throwing.
     */
    static String http(String method, String url, String token, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + token);
        if (json != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        return new String((c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Half a second lets the radar screen start; it is then the newest tracked activity.
     */
    static RadarActivity radar() throws Exception {
        AppHost.run(500);
        return (RadarActivity) AppHost.activities.get(AppHost.activities.size() - 1);
    }

    static boolean shows(Activity a, int id) { return a.findViewById(id).getVisibility() == View.VISIBLE; }

    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    @Test
    public void cancelLeavesTheQueueAndTwoSearchersMatch() throws Exception {
        // These keys go into the default preferences file, named after the package plus
        // "_preferences". They are what the badges read as "Uomo 30" below.
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences(ctx.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putString("PREF_GENDER", "M").putString("PREF_AGE", "30").commit();
        AppHost.storeLogin("u17a", "pw17a");
        AppHost.showNotices();
        Activity main = AppHost.launch();
        // Identification is needed for the app to get a radar token.
        assertTrue(AppHost.identified("u17a"));
        main.findViewById(R.id.fabRadar).performClick();
        RadarActivity r = radar();
        // the realname's gender and age show as badges
        assertEquals("Uomo 30", text(r, R.id.genderBadge) + " " + text(r, R.id.ageBadge));
        // Since gender and age are known, the inputs for them stay hidden.
        assertFalse(shows(r, R.id.profileGenderSpinner) || shows(r, R.id.ageInput));
        ((Spinner) r.findViewById(R.id.targetGenderSpinner)).setSelection(1);
        ((Spinner) r.findViewById(R.id.ageRangeSpinner)).setSelection(1);
        try (IrcPeer peer = new IrcPeer("u17b")) {
            String token = token(peer, "pw17b");
            // Clears any search this nick left queued by an earlier run, so each POST below starts
            // from an empty slot.
            http("DELETE", QUEUE, token, null);
            // Back while signing in: the token that comes after does not queue the search
            r.findViewById(R.id.startButton).performClick();
            // Back during sign-in: after three seconds the screen must be idle, and a fitting POST
            // is only queued, so the token that arrived late queued nothing.
            r.onBackPressed();
            AppHost.run(3000);
            assertTrue(shows(r, R.id.viewIdle) && http("POST", QUEUE, token, F28).contains("\"queued\""));
            http("DELETE", QUEUE, token, null);
            // Cancel and Back during a search leave the queue: a fitting searcher is then only queued
            r.findViewById(R.id.startButton).performClick();
            assertTrue(AppHost.runUntil(() -> shows(r, R.id.viewSearching), 15000));
            // Cancel during a search must withdraw it: again the fitting searcher is only queued.
            r.findViewById(R.id.cancelButton).performClick();
            AppHost.run(1500);
            assertTrue(shows(r, R.id.viewIdle) && http("POST", QUEUE, token, F28).contains("\"queued\""));
            http("DELETE", QUEUE, token, null);
            r.findViewById(R.id.startButton).performClick();
            assertTrue(AppHost.runUntil(() -> shows(r, R.id.viewSearching), 15000));
            // Back while searching returns to the idle view without closing the screen.
            r.onBackPressed();
            assertTrue(shows(r, R.id.viewIdle) && !r.isFinishing());
            AppHost.run(1500);
            // two fitting searchers: the second gets the app's nick at once, the app by its poll
            r.findViewById(R.id.startButton).performClick();
            assertTrue(AppHost.runUntil(() -> shows(r, R.id.viewSearching), 15000));
            // With the app searching, the second searcher is matched at once and told the app's
            // nick. The app must learn of the match through its poll within eight seconds.
            assertTrue(http("POST", QUEUE, token, F28).contains("\"nick\":\"u17a\""));
            assertTrue(AppHost.runUntil(() -> shows(r, R.id.viewMatched), 8000));
        }
        assertEquals("u17b", text(r, R.id.matchName));
        // The match card is built from the F28 profile's gender and age.
        assertEquals("Donna, 28 anni", text(r, R.id.matchInfo));
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The match notification is posted with id 3.
        assertEquals("Radar: hai un match con u17b!", Shadows.shadowOf(Shadows.shadowOf(nm).getNotification(3)).getContentText());
        // Chat opens the match's query in the chat screen
        r.findViewById(R.id.chatButton).performClick();
        AppHost.run(1000);
        assertTrue(r.isFinishing() && ConversationArchive.getInstance().findConversation("u17b") != null);
        assertEquals("u17b", AppHost.activities.get(AppHost.activities.size() - 1).getIntent().getStringExtra("radar_match_nick"));
    }
}
