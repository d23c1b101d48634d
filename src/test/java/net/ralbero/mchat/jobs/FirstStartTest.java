/*
 * Checks the first launch with no nick stored. The service posts its foreground notification, the
 * settings screen opens on the IRC page, and the intro opens on top. The live activities and
 * service are found through AppHost's lists. The test walks the three intro slides and compares
 * each title and description with string resources looked up by name. Then it taps done and Up to
 * check which screens finish and which stay.
 */
package net.ralbero.mchat.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Service;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.ralbero.mchat.AppHost;
import net.ralbero.mchat.R;
import net.ralbero.mchat.service.ClientService;
import net.ralbero.mchat.view.IntroActivity;
import net.ralbero.mchat.view.PreferencesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;

/** Job 1: started with no nick saved, the service opens the IRC settings and the intro on top. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    /**
     * Returns the first matching activity, and only then the first matching service, or null when
     * there is none. The polling in the test relies on that null.
     */
    static <T> T find(Class<T> cls) {
        for (Object o : AppHost.activities) if (cls.isInstance(o)) return cls.cast(o);
        for (Object o : AppHost.services) if (cls.isInstance(o)) return cls.cast(o);
        return null;
    }

    @Test
    public void opensSettingsAndIntroWithNoNick() throws Exception {
        Activity main = AppHost.launch();
        assertTrue(AppHost.runUntil(() -> find(IntroActivity.class) != null && find(PreferencesActivity.class) != null, 10000));
        Service service = find(ClientService.class);
        // The service's last foreground notification must carry id 2.
        assertEquals(2, Shadows.shadowOf(service).getLastForegroundNotificationId());
        // The intro is the top screen, over the settings, over the chat.
        assertEquals(IntroActivity.class, AppHost.activities.get(AppHost.activities.size() - 1).getClass());

        PreferencesActivity prefs = find(PreferencesActivity.class);
        Fragment shown = prefs.getSupportFragmentManager().findFragmentById(R.id.settings);
        assertEquals(PreferencesActivity.IRCPrefs.class, shown.getClass());
        assertTrue(((PreferencesActivity.IRCPrefs) shown).findPreference("PREF_NICK") != null);

        IntroActivity intro = find(IntroActivity.class);
        assertEquals(3, intro.getSlides().size());
        assertEquals(R.mipmap.ic_launcher, intro.getSlides().get(0).getArguments().getInt("drawable"));
        String[][] texts = {{"bouncer_show_title", "bouncer_show_msg"}, {"prefs_title", "prefs_msg"}, {"ctxmenu_title", "ctxmenu_msg"}};
        for (int i = 0; i < 3; i++) {
            // Each slide is made current before its view is read, and the short run lets the pager
            // build that slide's view.
            intro.getPager().setCurrentItem(i);
            AppHost.run(100);
            android.view.View slide = intro.getSlides().get(i).getView();
            assertEquals(str(intro, texts[i][0]), ((TextView) slide.findViewById(com.github.paolorotolo.appintro.R.id.title)).getText().toString());
            assertEquals(str(intro, texts[i][1]), ((TextView) slide.findViewById(com.github.paolorotolo.appintro.R.id.description)).getText().toString());
        }
        // Done must finish only the intro, leaving the settings screen open underneath.
        intro.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();
        assertTrue(intro.isFinishing());
        assertTrue(!prefs.isFinishing());

        // Up on the IRC screen, opened alone, goes back to the chat.
        prefs.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(prefs.isFinishing());
        assertTrue(!main.isFinishing());
    }

    /**
     * Resolves a string resource by its name at run time. getIdentifier returns 0 for an unknown
     * name, and getString then throws Resources.NotFoundException.
     */
    static String str(Activity a, String name) {
        return a.getString(a.getResources().getIdentifier(name, "string", a.getPackageName()));
    }
}
