package net.ralbero.mchat.jobs;

import static org.junit.Assert.*;

import android.app.Fragment;
import android.content.*;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import net.ralbero.mchat.*;
import net.ralbero.mchat.adapter.*;
import net.ralbero.mchat.irc.Client;
import net.ralbero.mchat.model.UserRecyclerItem;
import net.ralbero.mchat.view.fragment.UserRecylerFragment;
import net.ralbero.mchat.view.mChatView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** Jobs 8-10: channel picker and close, the user list and its actions, ignore, export, leaving. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsUsersTest {
    mChatView main;
    ViewPager pager;
    MyPagerAdapter pages;

    @Test
    public void channelsUsersIgnoreExportLeave() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("net.ralbero.mchat_preferences", Context.MODE_PRIVATE).edit()
                .putString("PREF_GENDER", "F").putString("PREF_AGE", "27").putString("PREF_PROVINCE", "MI").commit();
        AppHost.storeLogin("u13a", "pw13a");
        main = (mChatView) AppHost.launch();
        assertTrue(until(() -> AppHost.lines("#English").contains("INFO: Connesso")));
        pager = main.findViewById(R.id.pager);
        pages = (MyPagerAdapter) pager.getAdapter();

        // The picker lists the device language's channels; the ticked one is joined, close parts it.
        page("#English").onOptionsItemSelected(new RoboMenuItem(R.id.join));
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("#India", picker.getListView().getAdapter().getItem(1));
        picker.getListView().performItemClick(null, 1, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(until(() -> pages.indexOfTitle("#India") >= 0 && Client.getInstance().getChannelNames().contains("#India")));
        page("#India").onOptionsItemSelected(new RoboMenuItem(R.id.closeP));
        assertTrue(until(() -> !Client.getInstance().getChannelNames().contains("#India")));
        assertEquals(-1, pages.indexOfTitle("#India"));

        type("#English", "/join #job13");
        assertTrue(until(() -> pages.indexOfTitle("#job13") >= 0));
        try (IrcPeer b = new IrcPeer("u13b"); IrcPeer x = new IrcPeer("x13a"); IrcPeer y = new IrcPeer("x13b")) {
            for (IrcPeer p : new IrcPeer[]{b, x, y}) p.send("JOIN #job13");
            x.send("PRIVMSG #job13 :hi from x13a");
            assertTrue(until(() -> AppHost.lines("#job13").contains("x13a: hi from x13a") && Client.getInstance().getUserCount("#job13") == 4));

            // A tapped line offers the actions for its sender; we are the channel's operator.
            ListView lines = page("#job13").getView().findViewById(R.id.messages_list_view);
            int line = AppHost.lines("#job13").indexOf("x13a: hi from x13a");
            lines.performItemClick(null, line, line);
            modeMenu(lines.getOnItemClickListener()).performIdentifierAction(R.id.voice, 0);
            type("#job13", "/h x13b");
            assertTrue(until(() -> levels("x13a") + levels("x13b") == 2));

            // Groups by level, age, name and colour from the realname, search as one types.
            UserRecylerFragment users = openUsers();
            MyFlexibleAdapter adapter = (MyFlexibleAdapter) ((RecyclerView) users.getView().findViewById(R.id.user_list)).getAdapter();
            assertEquals("[@u13a, %x13b, +x13a, u13b]", adapter.getCurrentItems().toString());
            View me = row(users, "u13a"); // realname F27MI_...
            assertEquals("27 · MI", ((TextView) me.findViewById(R.id.userinfoView)).getText().toString());
            assertEquals(ContextCompat.getColor(main, R.color.my_pink), ((TextView) me.findViewById(R.id.nickTextView)).getCurrentTextColor());
            main.getWindow().getDecorView().findViewById(R.id.searchView_userlist).performClick();
            AppHost.run(300);
            searchView(main.getWindow().getDecorView()).setQuery("X13", false);
            assertTrue(until(() -> adapter.getCurrentItems().toString().equals("[%x13b, +x13a]")));
            main.getOnBackPressedDispatcher().onBackPressed();
            AppHost.run(300);

            // Ignore: a line says so and the user's lines stop showing; unignore undoes it.
            Menu menu = userAction("x13b", R.id.ignore);
            assertTrue(until(() -> AppHost.lines("#English").contains("INFO: x13b " + main.getString(R.string.to_added_to_ignore_list))));
            y.send("PRIVMSG #job13 :while ignored");
            y.send("PRIVMSG #job13 :\u0001ACTION waves while ignored\u0001");
            AppHost.run(1000);
            menu = userAction("x13b", R.id.ignore);
            assertEquals(main.getString(R.string.unignore), menu.findItem(R.id.ignore).getTitle().toString());
            assertTrue(until(() -> AppHost.lines("#English").contains("INFO: x13b " + main.getString(R.string.from_removed_from_ignore_list))));
            y.send("PRIVMSG #job13 :after unignore");
            assertTrue(until(() -> AppHost.lines("#job13").contains("x13b: after unignore")));
            assertFalse(AppHost.lines("#job13").contains("x13b: while ignored"));
            assertFalse(AppHost.lines("#job13").stream().anyMatch(l -> l.contains("waves while ignored")));

            // Kick, an operator's action, from the list: the user leaves the channel.
            assertTrue(userAction("x13a", R.id.kick).findItem(R.id.kick).isVisible());
            assertTrue(until(() -> Client.getInstance().getUserCount("#job13") == 3));
        }

        // Export: the channel's lines in a file, offered to share.
        page("#job13").onOptionsItemSelected(new RoboMenuItem(R.id.actions));
        Intent chooser = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("content://net.ralbero.mchat.fileprovider/cache/job13.txt",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM).toString());
        String text = new String(Files.readAllBytes(new File(main.getCacheDir(), "job13.txt").toPath()), "UTF-8");
        assertTrue(text, text.matches("(?s)\\d\\d:\\d\\d <x13a> hi from x13a\n.*<x13b> after unignore\n.*"));
        assertFalse(text.contains("while ignored"));

        // Back (no user list open) asks first when connected; yes quits and stops the service.
        main.getOnBackPressedDispatcher().onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing() && !main.isFinishing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(300);
        assertTrue(main.isFinishing());
        assertTrue(until(() -> !Client.getInstance().isConnected()));
        assertTrue(Shadows.shadowOf(AppHost.services.get(0)).isStoppedBySelf());
    }

    static int levels(String nick) {
        java.util.Set<?> prefixes = Client.getInstance().getUserPrefixes(nick, "#job13");
        return prefixes == null ? 0 : prefixes.size();
    }

    static boolean until(java.util.function.BooleanSupplier done) throws Exception {
        return AppHost.runUntil(done, 30000);
    }

    Fragment page(String title) throws Exception {
        pager.setCurrentItem(pages.indexOfTitle(title));
        AppHost.run(300);
        return pages.getExistingFragment(pages.indexOfTitle(title));
    }

    void type(String title, String text) throws Exception {
        View view = page(title).getView();
        ((EditText) view.findViewById(R.id.text_field)).setText(text);
        view.findViewById(R.id.send_button).performClick();
        AppHost.run(300);
    }

    UserRecylerFragment openUsers() throws Exception {
        page("#job13").onOptionsItemSelected(new RoboMenuItem(R.id.closeP4));
        AppHost.run(500);
        return (UserRecylerFragment) main.getFragmentManager().findFragmentByTag("utenti di #job13");
    }

    static View row(UserRecylerFragment users, String nick) {
        RecyclerView list = users.getView().findViewById(R.id.user_list);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            if (((UserRecyclerItem) ((MyFlexibleAdapter) list.getAdapter()).getItem(i)).getNick().equals(nick))
                return list.findViewHolderForAdapterPosition(i).itemView;
        return null;
    }

    /** Taps the nick's row in the user list, picks the action, closes the list; returns the action menu. */
    Menu userAction(String nick, int action) throws Exception {
        UserRecylerFragment users = openUsers();
        row(users, nick).performClick();
        Menu menu = modeMenu(((MyFlexibleAdapter) ((RecyclerView) users.getView().findViewById(R.id.user_list)).getAdapter()).mItemClickListener);
        menu.performIdentifierAction(action, 0);
        main.getOnBackPressedDispatcher().onBackPressed();
        AppHost.run(300);
        return menu;
    }

    /** The menu of the action mode that a list's tap listener opened. */
    static Menu modeMenu(Object listener) throws Exception {
        Field field = listener.getClass().getDeclaredField("actionMode");
        field.setAccessible(true);
        return ((ActionMode) field.get(listener)).getMenu();
    }

    static SearchView searchView(View view) {
        SearchView found = view instanceof SearchView ? (SearchView) view : null;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount() && found == null; i++)
            found = searchView(((ViewGroup) view).getChildAt(i));
        return found;
    }
}
