package net.ralbero.mchat.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import net.ralbero.mchat.AppHost;
import net.ralbero.mchat.PreferenceArchive;
import net.ralbero.mchat.R;
import net.ralbero.mchat.service.ClientService;
import net.ralbero.mchat.view.PreferencesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** Job 2: from the chat menu, each settings screen stores what PreferenceArchive then reads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** The settings activity now: a theme change makes it again. */
    static PreferencesActivity prefs() {
        Activity last = null;
        for (ActivityController<? extends Activity> c : AppHost.controllers) if (c.get() instanceof PreferencesActivity) last = c.get();
        return (PreferencesActivity) last;
    }

    static PreferenceFragmentCompat screen() {
        return (PreferenceFragmentCompat) prefs().getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    /** Taps the row of the key; a dialog then gets the value typed or picked (no value: a switch). */
    void set(String key, String value) throws Exception {
        screen().findPreference(key).performClick();
        AppHost.run(50);
        if (value == null) return;
        AlertDialog dialog = (AlertDialog) ((DialogFragment) prefs().getSupportFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG")).getDialog();
        if (screen().findPreference(key) instanceof ListPreference) {
            int i = ((ListPreference) screen().findPreference(key)).findIndexOfValue(value);
            assertTrue(key + "=" + value, i >= 0);
            dialog.getListView().performItemClick(null, i, i);
        } else {
            ((EditText) dialog.findViewById(android.R.id.edit)).setText(value);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        AppHost.run(50);
    }

    void open(int row, Class<?> cls, String... keysAndValues) throws Exception {
        screen().getPreferenceScreen().getPreference(row).performClick();
        AppHost.run(100);
        assertEquals(cls, screen().getClass());
        for (int i = 0; i < keysAndValues.length; i += 2) set(keysAndValues[i], keysAndValues[i + 1]);
        prefs().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        AppHost.run(100);
        assertEquals(PreferencesActivity.RootPreferencesFragment.class, screen().getClass());
    }

    @Test
    public void eachScreenStoresWhatPreferenceArchiveReads() throws Exception {
        AppHost.storeLogin("u8a", "pw8a");
        Activity main = AppHost.launch();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
        AppHost.run(300);
        assertEquals(5, screen().getPreferenceScreen().getPreferenceCount());

        open(0, PreferencesActivity.GeneralPrefs.class, "PREF_NETWORK", "2", "PREF_AUTO_DOWNLOAD", "1");
        open(1, PreferencesActivity.BouncerPrefs.class, "PREF_USE_BNC", null, "PREF_BNC_HOSTNAME", "bnc.example",
                "PREF_BNC_PORT", "6698", "PREF_BNC_PASSWORD", "pw8b");
        open(2, PreferencesActivity.NotifyPrefs.class, "PREF_SHOW_NOTIFICATION", null, "PREF_NOTIFICATION_TYPE", "3",
                "PREF_SHOW_NOTIFICATION_PREVIEW", null, "PREF_SHOW_RADAR_NOTIFICATIONS", null, "PREF_SHOW_ROULETTE_NOTIFICATIONS", null);
        open(3, PreferencesActivity.LookPrefs.class, "PREF_SHOW_JOIN", null, "PREF_SHOW_PARTQUIT", null, "PREF_SHOW_NICK_CHANGE", null,
                "PREF_SHOW_USER_MODE", null, "PREF_SHOW_CHAN_MODE", null, "PREF_SHOW_NOTICE", null);
        open(4, PreferencesActivity.IRCPrefs.class, "PREF_NICK", "x8a", "PREF_PASS_V2", "pw8b", "PREF_AGE", "33",
                "PREF_GENDER", "F", "PREF_PROVINCE", "MI");

        PreferenceArchive p = PreferenceArchive.getInstance();
        assertEquals(2, p.getNetwork(null));
        assertEquals(1, p.getAutoDownload());
        assertTrue(p.isUseBnc());
        assertEquals("bnc.example", p.getBncHostname());
        assertEquals(6698, p.getBncPort());
        assertEquals("pw8b", p.getBncPassword());
        assertFalse(p.isShowNotification(null));
        assertEquals(3, p.getNotificationType(null));
        assertFalse(p.isShowNotificationPreview(null));
        assertFalse(p.isShowRadarNotifications());
        assertFalse(p.isShowRouletteNotifications());
        assertTrue(p.isShowJoin(null));
        assertFalse(p.isShowPartQuit(null));
        assertTrue(p.isShowNickChange(null));
        assertTrue(p.isShowUserMode(null));
        assertTrue(p.isShowChanMode(null));
        assertTrue(p.isShowNotice(null));
        assertEquals("x8a", p.getNick(null));
        assertEquals("pw8b", p.getPassword(null));
        assertEquals("33", p.getAge(null));
        assertEquals("F", p.getGender(null));
        assertEquals("MI", p.getProvince(null));

        // Look's theme: 1 is dark, 0 light.
        open(3, PreferencesActivity.LookPrefs.class, "PREF_THEME", "1");
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(1, p.getTheme(null));
        open(3, PreferencesActivity.LookPrefs.class, "PREF_THEME", "0");
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        // The chat screen made again by the theme reaches the running service, as on a device.
        assertEquals(1, AppHost.services.stream().filter(s -> s instanceof ClientService).count());
    }
}
