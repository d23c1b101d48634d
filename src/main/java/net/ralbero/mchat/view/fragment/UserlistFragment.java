/*
 * Shows a channel's users in a ListView with fast-scroll section labels and opens a per-user
 * action menu on tap. onCreateView builds two lists in step from the IRC client's role sets,
 * owners first down to users with no role: nicks holds bare names and displayItems the same rows
 * with their role symbol. Alongside them, sectionIndex maps each section label to its first row.
 * UserlistAdapter shows displayItems and answers the fast scroller from sections and sectionIndex.
 * A row tap checks the row and starts an ActionMode whose callbacks pick the menu by the local
 * user's rank and pass the chosen action to the hosting mChatView.
 */
package net.ralbero.mchat.view.fragment;

import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.SectionIndexer;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ralbero.mchat.R;
import net.ralbero.mchat.interfaces.IFragment;
import net.ralbero.mchat.irc.Client;
import net.ralbero.mchat.irc.Ignore;
import net.ralbero.mchat.view.mChatView;

import org.pircbotx.User;

public class UserlistFragment extends Fragment implements IFragment  {

    /**
     * Handles row taps and the ActionMode they start; the ListView's checked position is the
     * selection that both sides read.
     */
    class MyItemSelectedListener implements ActionMode.Callback, AdapterView.OnItemClickListener {
        ActionMode actionMode;
        mChatView chatView;
        ListView listView;

        MyItemSelectedListener(mChatView chatView, ListView listView) {
                this.chatView = chatView;
                this.listView = listView;
        }

        @Override
        public boolean onActionItemClicked( ActionMode mode, MenuItem item) {
            // The checked position indexes both nicks and displayItems, since the two lists are
            // filled row for row.
            boolean ret =  chatView.handleMenuAction(item.getItemId(), listView.getCheckedItemPosition(), selectedNick);
            actionMode.finish();
            return ret;
        }

        @Override
        public boolean onCreateActionMode( ActionMode mode, Menu menu) {
            // Choose the context menu for the selected nick before it is shown
            selectedNick = nicks.get(listView.getCheckedItemPosition());
            MenuInflater inflater = chatView.getMenuInflater();
            // IRC operator status is checked first, so it wins over channel rank when choosing
            // which menu resource to inflate.
            if (Client.getInstance().isIrcop())
                inflater.inflate(R.menu.user_context1, menu);
            else if (Client.getInstance().isChannelOperator(getChannel()))
                inflater.inflate(R.menu.user_context2, menu);
            else {
                inflater.inflate(R.menu.user_context3, menu);
                // Kick is hidden and disabled for users with neither IRC operator nor channel
                // operator status.
                menu.findItem(R.id.kick).setVisible(false).setEnabled(false);
            }

            // If the selected user's mask is on the ignore list, the ignore entry is relabelled
            // and re-iconed as unignore.
            if (Ignore.getInstance().isIgnored(Client.getInstance().getMask(selectedNick, 2))) {
                menu.findItem(R.id.ignore).setTitle(R.string.unignore).setIcon(R.drawable.ic_unignore);
            }

            mode.setTitle(selectedNick);
            return true;
        }

        @Override
        public void onDestroyActionMode( ActionMode mode) {
            // Resetting actionMode lets the next tap start a fresh mode; clearChoices and
            // requestLayout redraw the list with no checked row.
            actionMode = null;
            listView.clearChoices();
            listView.requestLayout();
        }

        @Override
        public boolean onPrepareActionMode( ActionMode mode,  Menu menu) {
            // Returning false tells the framework the menu built in onCreateActionMode was not
            // changed.
            return false;
        }

        @Override
        public void onItemClick( AdapterView parent,  View view, int position, long id) {
            // Earlier choices are cleared before the tapped row is checked, so only one row stays
            // checked.
            listView.clearChoices();

            // An open mode is finished first; its onDestroyActionMode resets actionMode to null,
            // so a new mode is started for the tapped row.
            if (actionMode != null)
                actionMode.finish();
            // The check must be set before startActionMode, since onCreateActionMode reads
            // getCheckedItemPosition to find the nick.
            listView.setItemChecked(position, true);
                if (actionMode == null)
                actionMode = chatView.startActionMode(this);
            }
    }

    /**
     * Array adapter over displayItems that also serves as the ListView's SectionIndexer, using the
     * sections and sectionIndex built in onCreateView.
     */
    class UserlistAdapter extends ArrayAdapter<String> implements SectionIndexer {

        UserlistAdapter(int resource, int textViewResourceId, List<String> objects) {
            super(UserlistFragment.this.getActivity(), resource, textViewResourceId, objects);
        }

        @Override
        public String getItem(int position) {
            return super.getItem(position);
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        /**
         * Section -1 passes through as -1, and a section past the end is clamped to the last
         * label. With sections ["~","@","A"] and sectionIndex ~ to 0, @ to 2, A to 3, section 1
         * gives 2 and section 7 gives 3.
         */
        public int getPositionForSection(int section) {
            if (section == -1) return -1;
            if (section >= sections.length)
                return sectionIndex.get(sections[sections.length-1]);
            return sectionIndex.get(sections[section]);
        }

        public int getSectionForPosition(int position) {
            // The row's first character, upper-cased, is its label: "@bob" gives "@" and "alice"
            // gives "A". indexOf returns its place in sections, or -1 if absent.
            return Arrays.asList(sections).indexOf(displayItems.get(position).substring(0, 1).toUpperCase());
        }

        public Object[] getSections() {
            // Labels in order of first appearance, for example ["~", "@", "A", "B"].
            return sections;
        }


        /**
         * Caches the row's CheckedTextView so bind does not search the view again.
         */
        class UsersViewHolder {
            private CheckedTextView textView = null;

            UsersViewHolder(View view)
            {
                textView = view.findViewById(android.R.id.text1);
            }

            CheckedTextView getTextView()
            {
                return textView;
            }

            void bind( String nick)
            {
                getTextView().setText(nick);
                // The single-choice layout draws a check mark; clearing the drawable keeps that
                // mark off every row.
                getTextView().setCheckMarkDrawable(null);
            }
        }


        @Override
        public View getView(final int position,  View convertView,  ViewGroup parent)
        {
            View rowView = super.getView(position, convertView, parent);
            // Rows are recycled, so a holder is created once per row view and kept in its tag.
            UsersViewHolder usersViewHolder = (UsersViewHolder) rowView.getTag();
            if (usersViewHolder == null)
            {
                usersViewHolder = new UsersViewHolder(rowView);
                rowView.setTag(usersViewHolder);
            }

            // Text comes from displayItems, so each row shows the role symbol in front of the
            // nick.
            usersViewHolder.bind(displayItems.get(position));

            return rowView;
        }

    }

    private UserlistAdapter adapter;
    /**
     * Bare nicks, same order and size as displayItems; onCreateActionMode looks up the selected
     * nick here by checked position.
     */
    private List<String> nicks;
    private List<String> displayItems;
    /**
     * Section label to first row position; a LinkedHashMap keeps insertion order, which becomes
     * the order of sections.
     */
    private Map<String, Integer> sectionIndex;
    /**
     * The sectionIndex keys as an array, returned by getSections and searched by
     * getSectionForPosition.
     */
    private String [] sections;
    /**
     * Set in onCreateActionMode from the checked row and passed on in onActionItemClicked.
     */
    private String selectedNick = null;

    /**
     * Pushes the list below the status bar and action bar plus 16 dp; for example, a 63 px status
     * bar, a 147 px action bar and 42 px spacing at density 2.625 give 252 px of top padding.
     */
    private void applyTopPadding(View root) {
        int statusBarHeight = 0;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM &&
                ViewCompat.getRootWindowInsets(root) != null) {
            statusBarHeight = ViewCompat.getRootWindowInsets(root).getInsets(WindowInsetsCompat.Type.statusBars()).top;
        }

        TypedValue tv = new TypedValue();
        boolean hasActionBar = getActivity().getTheme()
                .resolveAttribute(android.R.attr.actionBarSize, tv, true);
        int actionBarHeight = hasActionBar ?
                TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics()) : 0;

        int paddingPx = (int)(16 * getResources().getDisplayMetrics().density);
        root.setPadding(0, statusBarHeight + actionBarHeight + paddingPx, 0, 0);
    }

    public static Set emptyIfNull(Set set)
    {
        // Provide an empty set so that we don't get a nullpointer error
        return  (set == null ? Collections.emptySet() : set);
    }

    @Override
    public void handleBack() {
        getFragmentManager().popBackStack();
    }

    @Override
    public String getTitle() {
        return getArguments().getString("title");
    }

    public String getChannel() {
        return getArguments().getString("channel");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Replaces items added by the activity or other fragments with this fragment's menu.
        menu.clear();
        menuInflater.inflate(R.menu.userlist_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup viewGroup, Bundle savedInstance) {

        View rootView = inflator.inflate(R.layout.user_list2,viewGroup,false);
        // Posted so the padding is computed once the view is attached and its window insets can be
        // read.
        rootView.post(() -> applyTopPadding(rootView));
        setHasOptionsMenu(true);

        // Capacity hint only: the channel's user count plus 10.
        int count =  Client.getInstance().getUserCount(getChannel()) + 10;
        nicks = new ArrayList<>(count);
        displayItems = new ArrayList<>(count);
        sectionIndex = new LinkedHashMap<>();

        // index is the next row position, sectionStart the first row of the current section.
        int index=0; int sectionStart = 0;

        // Owners go first with no duplicate check, since nicks is still empty at this point.
        for(User user : (Set<User>) emptyIfNull(Client.getInstance().getOwners(getChannel()))) {
            String nick = user.getNick();
            nicks.add(nick);
            displayItems.add("~"+nick);
            // sectionStart moves to the current row only the first time a label appears, and later
            // rows re-put that start; two owners at rows 0 and 1 give "~" mapped to 0.
            if (!sectionIndex.containsKey("~")) sectionStart = index;
            sectionIndex.put("~",sectionStart);
            index++;
        }

        for(User user : (Set<User>) emptyIfNull(Client.getInstance().getAdmins(getChannel()))) {
            String nick = user.getNick();
            // A nick already listed under an earlier role set is skipped, so a user who is both an
            // op and a voice appears once, as "@nick".
            if( !nicks.contains(nick) ) {
                nicks.add(nick);
                displayItems.add("&" + nick);
                if (!sectionIndex.containsKey("&")) sectionStart = index;
                sectionIndex.put("&", sectionStart);
                index++;
            }
        }

        for(User user : (Set<User>) emptyIfNull(Client.getInstance().getOps(getChannel()))) {
            String nick = user.getNick();
            if( !nicks.contains(nick) ) {
                nicks.add(nick);
                displayItems.add("@" + nick);
                if (!sectionIndex.containsKey("@")) sectionStart = index;
                sectionIndex.put("@", sectionStart);
                index++;
            }
        }

        for(User user : (Set<User>) emptyIfNull(Client.getInstance().getHalfOps(getChannel()))) {
            String nick = user.getNick();
            if( !nicks.contains(nick) ) {
                nicks.add(nick);
                displayItems.add("%" + nick);
                if (!sectionIndex.containsKey("%")) sectionStart = index;
                sectionIndex.put("%", sectionStart);
                index++;
            }
        }

        for(User user : (Set<User>) emptyIfNull(Client.getInstance().getVoices(getChannel()))) {
            String nick = user.getNick();
            if( !nicks.contains(nick) ) {
                nicks.add(nick);
                displayItems.add("+" + nick);
                if (!sectionIndex.containsKey("+")) sectionStart = index;
                sectionIndex.put("+", sectionStart);
                index++;
            }
        }

        for( User user : (Set<User>) emptyIfNull(Client.getInstance().getNormalUsers(getChannel()))) {
            String nick = user.getNick();
            if( !nicks.contains(nick) ) {
                nicks.add(nick);
                displayItems.add(nick);
                // Users with no role are grouped by the upper-cased first letter of the nick: rows
                // 3 "alice", 4 "anna" and 5 "bob" give "A" mapped to 3 and "B" mapped to 5.
                String s = nick.substring(0, 1).toUpperCase();
                if (!sectionIndex.containsKey(s)) sectionStart = index;
                sectionIndex.put(s, sectionStart);
                index++;
            }
        }

        // The array follows the map's insertion order, the order in which labels first appear in
        // the list.
        ArrayList<String> sectionLabels = new ArrayList<String>(sectionIndex.keySet());
        sections = new String[sectionLabels.size()];
        sectionLabels.toArray(sections);

        ListView lv = rootView.findViewById(R.id.user_list);

        // A new adapter on every view creation, so it holds the lists and sections just built.
        adapter = new UserlistAdapter(android.R.layout.simple_list_item_single_choice, android.R.id.text1, displayItems);

        lv.setAdapter(adapter);
        // Fast scroll labels its handle through the adapter's SectionIndexer methods.
        lv.setFastScrollEnabled(true);
        lv.setFastScrollAlwaysVisible(true);
        // Single choice mode keeps one checked row, which the listener reads as the selection.
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The host activity must be an mChatView; the cast throws otherwise.
        lv.setOnItemClickListener(new MyItemSelectedListener((mChatView) getActivity(), lv));

        return rootView;
    }
}
