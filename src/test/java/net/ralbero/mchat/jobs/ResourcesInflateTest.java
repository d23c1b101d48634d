/*
 * Looks up every layout, menu and preference screen by name and inflates each one inside a plain
 * AppCompat activity. It asserts that layouts produce a view, and that menus and preference
 * screens are non-empty. A resource missing from the app fails with its type and name rather than
 * an inflation error.
 */
package net.ralbero.mchat.jobs;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Every layout, menu and preference screen that the code names inflates. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesInflateTest {

    @Test
    public void namedResourcesInflate() {
        // A bare AppCompatActivity gives an AppCompat theme and inflaters without starting any of
        // the app's screens.
        Activity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Each layout is inflated against a throwaway FrameLayout so its layout parameters
        // resolve, while attachToRoot false keeps it detached.
        for (String name : ("activity_mchat activity_preferences activity_radar activity_roulette dialog_newnick dialog_reward"
                + " fragment_maps_item fragment_mchat_channel listview_row recycler_item_user user_list2").split(" "))
            assertTrue(name, a.getLayoutInflater().inflate(id(a, "layout", name), new FrameLayout(a), false) != null);
        for (String name : ("mchat_main_menu mchat_menu mchat_message_context1 mchat_message_context2 mchat_message_context3"
                + " mchat_start_menu query_menu user_context1 user_context2 user_context3 userlist_menu userlist_search_menu").split(" ")) {
            // MenuBuilder stands in for an activity menu; an empty result would mean the menu
            // resource defines no items.
            MenuBuilder menu = new MenuBuilder(a);
            a.getMenuInflater().inflate(id(a, "menu", name), menu);
            assertTrue(name, menu.size() > 0);
        }
        // Each preference XML must yield at least one preference.
        for (String name : "preferences_root preferences_general preferences_bouncer preferences_notify preferences_look preferences_irc".split(" "))
            assertTrue(name, new PreferenceManager(a).inflateFromResource(a, id(a, "xml", name), null).getPreferenceCount() > 0);
    }

    static int id(Activity a, String type, String name) {
        // getIdentifier returns 0 for an unknown name, so the assertion names the missing
        // type/name, for example "menu/query_menu".
        int id = a.getResources().getIdentifier(name, type, a.getPackageName());
        assertTrue(type + "/" + name, id != 0);
        return id;
    }
}
