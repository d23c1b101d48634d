/*
 * Settings screen that shows one preference fragment at a time in the R.id.settings container. On
 * first creation it shows either the fragment class named by the "show_fragment" intent extra or
 * RootPreferencesFragment. Preferences that name a fragment open it through
 * onPreferenceStartFragment, which adds a back-stack entry so back and the up arrow return to the
 * caller. Each nested fragment loads its own XML resource. GeneralPrefs and LookPrefs also attach
 * change listeners to one key each.
 */
package net.ralbero.mchat.view;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import net.ralbero.mchat.R;
import net.ralbero.mchat.util.ActionBarUtils;

public class PreferencesActivity extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {
  @Override
  public boolean onPreferenceStartFragment (PreferenceFragmentCompat caller, Preference pref) {
    // nested fragments thing for subscreen/detail prefs screen(s)
    Bundle args = pref.getExtras();
    // The class name comes from the preference's fragment attribute, and the fragment factory
    // builds it with the activity's class loader.
    Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), pref.getFragment());
    fragment.setArguments(args);
    // Links the new screen back to the screen that opened it, using request code 0.
    fragment.setTargetFragment(caller, 0);

    // Replacing the container and adding to the back stack lets back pop to the calling screen.
    getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.settings, fragment)
        .addToBackStack(null)
        .commit();

    // Returning true tells the preference library that the navigation has been handled.
    return true;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_preferences);

    ActionBarUtils.styleTitle(getSupportActionBar(), this);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    // initial load

    if (savedInstanceState == null) {
      // Check if a specific fragment was requested
      String showFragment = getIntent().getStringExtra("show_fragment");
      // Reached only on first creation, because after recreation the fragment manager restores the
      // shown fragment itself. The extra must be a fully qualified fragment class name, and this
      // screen gets no back-stack entry, so back leaves the activity.
      if (showFragment != null) {
        Fragment fragment = getSupportFragmentManager()
            .getFragmentFactory()
            .instantiate(getClassLoader(), showFragment);
        getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.settings, fragment)
            .commit();
      } else {
        getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.settings, new RootPreferencesFragment())
            .commit();
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected (MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      // The up arrow acts like back, so it pops sub-screens before it leaves the activity.
      onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  // -- fragments --

  // -- RootPreferencesFragment --

  public static class RootPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences (Bundle savedInstanceState, String rootKey) {
      // A non-null rootKey would show only the preference screen with that key inside the XML.
      setPreferencesFromResource(R.xml.preferences_root, rootKey);
    }
  }

  // -- GeneralPrefs --

  public static class GeneralPrefs extends PreferenceFragmentCompat {
    /**
     * Returning true lets every new value be saved, so the listener changes no behavior.
     */
    private static boolean alwaysAccept (Preference pref, Object value) {
      return true;
    }

    @Override
    public void onCreatePreferences (Bundle savedInstanceState, String rootKey) {
      setPreferencesFromResource(R.xml.preferences_general, rootKey);

      Preference networkPreference = findPreference("PREF_NETWORK");
      // findPreference returns null when the key is absent from the loaded XML, so the listener is
      // attached only if it exists.
      if (networkPreference != null) {
        networkPreference.setOnPreferenceChangeListener(PreferencesActivity.GeneralPrefs::alwaysAccept);
      }
    }
  }

  // -- BouncerPrefs --

  public static class BouncerPrefs extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences (Bundle savedInstanceState, String rootKey) {
      setPreferencesFromResource(R.xml.preferences_bouncer, rootKey);
    }
  }

  // -- NotifyPrefs --

  public static class NotifyPrefs extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences (Bundle savedInstanceState, String rootKey) {
      setPreferencesFromResource(R.xml.preferences_notify, rootKey);
    }
  }

  // -- LookPrefs --

  public static class LookPrefs extends PreferenceFragmentCompat {
    private static boolean onThemeChanged (Preference pref, Object value) {
      // The value arrives as a String, so a non-numeric value throws NumberFormatException. For
      // example "1" parses to 1 and selects MODE_NIGHT_YES; numbers other than 0 and 1 leave the
      // night mode unchanged but are still saved.
      int theme = Integer.parseInt((String) value);
      switch (theme) {
        case 0: // light
          // setDefaultNightMode sets the mode for the whole app, not just this screen.
          AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
          break;
        case 1: // dark
          AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
          break;
      }
      return true;
    }

    @Override
    public void onCreatePreferences (Bundle savedInstanceState, String rootKey) {
      setPreferencesFromResource(R.xml.preferences_look, rootKey);

      Preference themePreference = findPreference("PREF_THEME");
      if (themePreference != null) {
        themePreference.setOnPreferenceChangeListener(PreferencesActivity.LookPrefs::onThemeChanged);
      }
    }
  }

  // -- IRCPrefs --

  public static class IRCPrefs extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences (Bundle savedInstanceState, String rootKey) {
      // Loads the preferences_irc screen; no listeners are attached here.
      setPreferencesFromResource(R.xml.preferences_irc, rootKey);
    }
  }
}
