package net.ralbero.mchat.jobs;

import static net.ralbero.mchat.jobs.RadarTest.shows;
import static net.ralbero.mchat.jobs.RadarTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import net.ralbero.mchat.AppHost;
import net.ralbero.mchat.R;
import net.ralbero.mchat.view.RouletteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 15 (issue 18): not identified, the logged-out panel (register, identify); identified, the bet
 * button stays off for a chip over the balance (u18b starts with 25 points: stubs/points.txt).
 */
@RunWith(RobolectricTestRunner.class)
public class RouletteLimitTest {

    @Test
    public void loggedOutPanelThenNoBetOverTheBalance() throws Exception {
        AppHost.storeLogin("u18b", "wrong");
        AppHost.showNotices();
        Activity main = AppHost.launch();
        assertTrue(AppHost.runUntil(() -> AppHost.lines("#English").contains("INFO: Connesso"), 60000));
        AppHost.run(2000);
        RouletteActivity r = RouletteTest.open(main);
        assertTrue(shows(r, R.id.loggedOutPanel) && !shows(r, R.id.loggedInPanel));
        r.findViewById(R.id.registerButtonInPanel).performClick();
        Intent page = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://dashboard.example/register", page.getDataString());
        // identify with the password fixed in the settings; the screen opened again gets the token
        AppHost.storeLogin("u18b", "pw18b");
        r.findViewById(R.id.identifyButton).performClick();
        assertEquals("Richiesta di identificazione inviata a NickServ", ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.identified("u18b"));
        r.finish();
        RouletteActivity again = RouletteTest.open(main);
        assertTrue(AppHost.runUntil(() -> text(again, R.id.statusText).equals("Puntate aperte"), 30000));
        assertEquals("25", text(again, R.id.balanceText));
        RouletteTest.pick(again, R.id.lowNumbersRow, 0);
        RouletteTest.pick(again, R.id.betAmountRow, 4);
        assertFalse(again.findViewById(R.id.placeBetButton).isEnabled());
        RouletteTest.pick(again, R.id.betAmountRow, 3);
        assertTrue(again.findViewById(R.id.placeBetButton).isEnabled());
    }
}
