/*
 * Checks the radar screen's own checks when the realname carries no gender or age. The screen must
 * ask for both instead of showing badges. A missing gender and an age of 17 each keep it idle with
 * a message. With valid input it moves to signing in, and because the nick has no password and
 * gets no token, it falls back to idle with the failure message.
 */
package net.ralbero.mchat.jobs;

import static net.ralbero.mchat.jobs.RadarTest.shows;
import static net.ralbero.mchat.jobs.RadarTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;

import net.ralbero.mchat.AppHost;
import net.ralbero.mchat.R;
import net.ralbero.mchat.view.RadarActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 14 (issue 17): no gender or age in the realname: asked and checked; an unregistered nick gets no token. */
@RunWith(RobolectricTestRunner.class)
public class RadarValidationTest {

    @Test
    public void asksGenderAndAgeThenReportsTheTokenFailure() throws Exception {
        // No password: the nick is never identified, so the token request must fail.
        AppHost.storeLogin("x17a", null);
        Activity main = AppHost.launch();
        assertTrue(AppHost.runUntil(() -> AppHost.lines("#English").contains("INFO: Connesso"), 60000));
        main.findViewById(R.id.fabRadar).performClick();
        RadarActivity r = RadarTest.radar();
        assertTrue(shows(r, R.id.profileGenderSpinner) && shows(r, R.id.ageInput) && !shows(r, R.id.genderBadge));
        r.findViewById(R.id.startButton).performClick();
        // Start without a gender is refused before any sign-in.
        assertEquals("Scegli il tuo genere", text(r, R.id.statusText));
        ((Spinner) r.findViewById(R.id.profileGenderSpinner)).setSelection(2);
        ((EditText) r.findViewById(R.id.ageInput)).setText("17");
        r.findViewById(R.id.startButton).performClick();
        // An age of 17 is refused and the screen stays idle.
        assertEquals("Devi avere almeno 18 anni", text(r, R.id.statusText));
        assertTrue(shows(r, R.id.viewIdle));
        ((EditText) r.findViewById(R.id.ageInput)).setText("18");
        r.findViewById(R.id.startButton).performClick();
        // An age of 18 passes, so the screen switches to signing in and hides the status line
        // until an outcome arrives.
        assertTrue(shows(r, R.id.viewAuthenticating) && !shows(r, R.id.statusText));
        assertTrue(AppHost.runUntil(() -> shows(r, R.id.statusText), 15000));
        // The token failure is reported on the status line and the screen returns to idle.
        assertEquals("Autenticazione non riuscita, riprova", text(r, R.id.statusText));
        assertTrue(shows(r, R.id.viewIdle));
    }
}
