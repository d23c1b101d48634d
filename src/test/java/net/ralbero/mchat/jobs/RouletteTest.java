package net.ralbero.mchat.jobs;

import static net.ralbero.mchat.jobs.RadarTest.shows;
import static net.ralbero.mchat.jobs.RadarTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;

import net.ralbero.mchat.AppHost;
import net.ralbero.mchat.R;
import net.ralbero.mchat.view.RouletteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;

/** Job 15 (issue 18): roulette from the chat screen's menu, a bet through to its result. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RouletteTest {

    /** Opens the roulette from the chat screen's menu and waits for its first round status. */
    static RouletteActivity open(Activity main) throws Exception {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.roulette));
        AppHost.run(500);
        RouletteActivity r = (RouletteActivity) AppHost.activities.get(AppHost.activities.size() - 1);
        AppHost.runUntil(() -> text(r, R.id.statsText).startsWith("Oggi") || shows(r, R.id.loggedOutPanel), 15000);
        return r;
    }

    static void pick(Activity r, int row, int index) {
        ((LinearLayout) r.findViewById(row)).getChildAt(index).performClick();
    }

    @Test
    public void aBetThroughToItsResult() throws Exception {
        AppHost.storeLogin("u18a", "pw18a");
        AppHost.showNotices();
        Activity main = AppHost.launch();
        assertTrue(AppHost.identified("u18a"));
        RouletteActivity r = open(main);
        assertTrue(AppHost.runUntil(() -> text(r, R.id.statusText).equals("Puntate aperte") && !text(r, R.id.balanceText).isEmpty(), 30000));
        assertTrue(shows(r, R.id.loggedInPanel) && text(r, R.id.countdownText).matches("Chiude tra \\d+ s"));
        int balance = Integer.parseInt(text(r, R.id.balanceText));
        View bet = r.findViewById(R.id.placeBetButton);
        assertFalse(bet.isEnabled());
        pick(r, R.id.highNumbersRow, 1);
        pick(r, R.id.betAmountRow, 1);
        assertTrue(bet.isEnabled());
        assertEquals("Punta 15 sul 7", text(r, R.id.placeBetButton));
        bet.performClick();
        assertTrue(AppHost.runUntil(() -> shows(r, R.id.activeBetPanel), 5000));
        assertEquals(String.valueOf(balance - 15), text(r, R.id.balanceText));
        // its details come with the next round status
        assertTrue(AppHost.runUntil(() -> text(r, R.id.betDetailsText).equals("La tua puntata: numero 7, 15 punti"), 5000));
        // the round's end: result, history, wheel, notification
        assertTrue(AppHost.runUntil(() -> shows(r, R.id.resultPanel), 40000));
        assertFalse(bet.isEnabled());
        LinearLayout history = r.findViewById(R.id.historyLayout);
        assertEquals(1, history.getChildCount());
        int n = Integer.parseInt(rows(history));
        assertEquals(n == 7 ? "\uD83C\uDF89 HAI VINTO! +150 pts!" : "\uD83D\uDE14 Numero: " + n + ". Non hai vinto.", text(r, R.id.resultText));
        String notified = Shadows.shadowOf(Shadows.shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4)).getContentText().toString();
        assertEquals(n == 7 ? "Hai vinto 150 punti con il numero 7!" : "È uscito il " + n + ". Non hai vinto.", notified);
        AppHost.run(3500);
        Field rotation = r.findViewById(R.id.rouletteWheel).getClass().getDeclaredField("rotation");
        rotation.setAccessible(true);
        assertEquals(((-(36 * (n - 1) + 18)) % 360 + 360) % 360, (float) rotation.get(r.findViewById(R.id.rouletteWheel)), 0.01);
        // the pointer shows at the top centre (its middle is 14 px down at this density)
        View wheel = r.findViewById(R.id.rouletteWheel);
        Bitmap drawn = Bitmap.createBitmap(wheel.getWidth(), wheel.getHeight(), Bitmap.Config.ARGB_8888);
        wheel.draw(new Canvas(drawn));
        assertEquals(0xFFC9A84C, drawn.getPixel(wheel.getWidth() / 2, 14));
        assertEquals(String.valueOf(balance - 15 + (n == 7 ? 150 : 0)), text(r, R.id.balanceText));
        // opened again: the leaderboard counts the game
        r.finish();
        RouletteActivity again = open(main);
        assertTrue(AppHost.runUntil(() -> rows(again.findViewById(R.id.leaderboardList)).contains(" u18a \u00b7 "), 5000));
        // left before its token comes: no round status is polled for it
        ActivityController<RouletteActivity> left = Robolectric.buildActivity(RouletteActivity.class).create().destroy();
        AppHost.run(4000);
        assertFalse(shows(left.get(), R.id.statsText));
    }

    /** The texts of a list's rows. */
    static String rows(LinearLayout list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) s.append(((android.widget.TextView) list.getChildAt(i)).getText());
        return s.toString();
    }
}
