/*
 * Shows a channel's users as a filterable, selectable RecyclerView list and opens a per-user
 * action menu on tap. onCreateView builds the rows from the IRC client's role sets, owners first
 * down to users with no role, each nick prefixed by the symbol of the set it came from. It hands
 * them to a single-selection adapter with a fast scroller. The search view filters that same list
 * through onQueryTextChange. Tapping a row starts an ActionMode whose callbacks pick the menu by
 * the local user's rank and pass the chosen action to the hosting mChatView, and AvatarCache
 * notifications refresh rows from view creation until onDestroyView.
 */
package net.ralbero.mchat.view.fragment;

import android.app.Fragment;
import android.app.SearchManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.davidea.fastscroller.FastScroller;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.SelectableAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.ralbero.mchat.R;
import net.ralbero.mchat.adapter.MyFlexibleAdapter;
import net.ralbero.mchat.interfaces.IFragment;
import net.ralbero.mchat.irc.Client;
import net.ralbero.mchat.irc.Ignore;
import net.ralbero.mchat.model.AvatarCache;
import net.ralbero.mchat.model.UserRecyclerItem;
import net.ralbero.mchat.view.mChatView;

import org.pircbotx.User;

public class UserRecylerFragment extends Fragment implements IFragment,
        SearchView.OnQueryTextListener,
        AvatarCache.OnCacheUpdateListener {

    /**
     * Handles both row taps and the ActionMode those taps start; actionMode holds the open mode
     * and is reset to null in onDestroyActionMode.
     */
    class MyItemSelectedListener implements ActionMode.Callback, FlexibleAdapter.OnItemClickListener {
        ActionMode actionMode;
        mChatView chatView;
        RecyclerView recyclerView;

        MyItemSelectedListener(mChatView chatView, RecyclerView recyclerView) {
            this.chatView = chatView;
            this.recyclerView = recyclerView;
        }

        @Override
        public boolean onItemClick(final View view, int position) {
            // Any earlier selection is dropped first, so at most one row is ever selected,
            // matching the SINGLE mode set on the adapter.
            adapter.clearSelection();

            // A tap while a mode is open only closes it and reports the click as unhandled; a
            // second tap is needed to select a row.
            if (actionMode != null) {
                actionMode.finish();
                return false;
            }

            // The selection must exist before startActionMode, because onCreateActionMode reads
            // the first selected position to find the nick.
            adapter.addSelection(position);
            if (actionMode == null)
                actionMode = chatView.startActionMode(this);
            return true;
        }

        @Override
        public boolean onActionItemClicked( ActionMode mode, MenuItem item) {
            // Passes the menu item id, the selected row position and the nick to the host
            // activity, then closes the mode whatever the result.
            boolean ret =  chatView.handleMenuAction(item.getItemId(), (Integer) adapter.getSelectedPositions().get(0), selectedNick);
            actionMode.finish();
            return ret;
        }

        @Override
        public boolean onCreateActionMode( ActionMode mode,  Menu menu) {
            // Choose the context menu for the selected nick before it is shown
            selectedNick = ((UserRecyclerItem)adapter.getCurrentItems().get((Integer) adapter.getSelectedPositions().get(0))).getNick();
            MenuInflater inflater = chatView.getMenuInflater();
            // IRC operator status is checked first, so it wins over channel rank when choosing
            // which menu resource to inflate.
            if (Client.getInstance().isIrcop())
                inflater.inflate(R.menu.user_context1, menu);
            else if (Client.getInstance().isChannelOperator(getChannel()))
                inflater.inflate(R.menu.user_context2, menu);
            else {
                inflater.inflate(R.menu.user_context3, menu);
                // Kick is for operators: hidden from everyone else's menu.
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
            // However the mode ends, the selection is cleared and actionMode reset so the next tap
            // starts a fresh mode; requestLayout redraws rows without the highlight.
            adapter.clearSelection();
            actionMode = null;
            recyclerView.requestLayout();
        }

        @Override
        public boolean onPrepareActionMode( ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu built in onCreateActionMode was not
            // changed.
            return false;
        }
    }

    private MyFlexibleAdapter adapter;
    /**
     * Read-only view of the full list from onCreateView; every filter pass starts from it, so an
     * earlier filter never shrinks the source.
     */
    private List items;
    /**
     * Set in onCreateActionMode from the selected row and passed on in onActionItemClicked.
     */
    private String selectedNick = null;

    public UserRecylerFragment() {
    }

    /**
     * Configures the search view in the options menu as a filter box whose text changes reach
     * onQueryTextChange.
     */
    private void setupSearchMenu( Menu menu) {
        final SearchManager searchManager =
                (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        final MenuItem searchItem = menu.findItem(R.id.searchView_userlist);
        // Nothing is set up when the inflated menu has no search item.
        if (searchItem != null) {
            final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            searchView.setInputType(InputType.TYPE_TEXT_VARIATION_FILTER);
            // Keeps the keyboard out of fullscreen mode and shows a Done key instead of a search
            // key.
            searchView.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN|EditorInfo.IME_ACTION_DONE);
            searchView.setQueryHint(getString(R.string.hint_search_userlist));
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            searchView.setOnQueryTextListener(this);
        }
    }

    /**
     * Pushes the content below the status bar and action bar plus 16 dp of spacing.
     */
    private void applyTopPadding(View root) {
        int statusBarHeight = 0;
        // The status bar inset is counted only on API 35 and newer, and only when root insets are
        // available; otherwise it stays 0.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && 
                ViewCompat.getRootWindowInsets(root) != null) {
            statusBarHeight = ViewCompat.getRootWindowInsets(root).getInsets(WindowInsetsCompat.Type.statusBars()).top;
        }

        TypedValue tv = new TypedValue();
        boolean hasActionBar = getActivity().getTheme()
                .resolveAttribute(android.R.attr.actionBarSize, tv, true);
        int actionBarHeight = hasActionBar ?
                TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics()) : 0;

        // 16 dp in pixels, truncated to int: density 2.625 gives 42 px.
        int paddingPx = (int)(16 * getResources().getDisplayMetrics().density);
        // With a 63 px status bar, a 147 px action bar and 42 px spacing, the top padding is 252
        // px.
        root.setPadding(0, statusBarHeight + actionBarHeight + paddingPx, 0, 0);
    }

    /**
     * Fragment arguments are restored when the fragment is recreated, which is why title and
     * channel are kept there and read back by getTitle and getChannel.
     */
    public static UserRecylerFragment newInstance(String title, String channel) {
        UserRecylerFragment fragment=new UserRecylerFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("channel", channel);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Lets the role loops iterate a set the client returns as null as an empty one.
     */
    public static Set emptyIfNull(Set set) {
        return (set == null ? Collections.emptySet() : set);
    }

    @Override
    public boolean onQueryTextChange(String query) {

        // Re-filters only when the query differs from the adapter's current filter, so repeated
        // identical events do no work.
        if (adapter.hasNewFilter(query)) {
            adapter.setFilter(query);
            // Always filters the full list kept in items, with a 200 ms delay.
            adapter.filterItems(items, 200);
        }

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String newText) {
        // Submitting applies the same filter as typing; if the text has not changed since the last
        // keystroke, nothing is refiltered.
        return onQueryTextChange(newText);
    }

    @Override
    public void handleBack() {
        // Back pops this fragment off the back stack.
        getFragmentManager().popBackStack();
    }

    @Override
    public String getTitle() {
        return getArguments().getString("title");
    }

    public String getChannel() {
        return getArguments().getString("channel");
    }

    /**
     * Called by AvatarCache when new avatars become available.
     * Triggers a full rebind of all visible items so they pick up the new bitmaps.
     */
    @Override
    public void onAvatarCacheUpdated() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // Removes items added by the activity or other fragments, so only the user search menu
        // remains.
        menu.clear();
        menuInflater.inflate(R.menu.userlist_search_menu, menu);
        setupSearchMenu(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.user_list2,container,false);
        // Posted so the padding is computed once the view is attached and its window insets can be
        // read.
        rootView.post(() -> applyTopPadding(rootView));
        // Capacity hint only: the channel's user count plus 10.
        int count = Client.getInstance().getUserCount(getChannel()) + 10;
        List<UserRecyclerItem> items = new ArrayList<>(count);


        // Owners are added first with no duplicate check, since the list is still empty at this
        // point.
        for(User user : (Set<User>) emptyIfNull(Client.getInstance().getOwners(getChannel()))) {
            String nick = user.getNick();
            items.add(new UserRecyclerItem("~"+nick));
        }

        // Each later role set adds a row only when items.contains finds no equal item, with
        // equality decided by UserRecyclerItem.
        for(User user : (Set<User>) emptyIfNull(Client.getInstance().getAdmins(getChannel()))) {
            String nick = user.getNick();
            UserRecyclerItem userRecyclerItem = new UserRecyclerItem(nick);
            if( !items.contains(userRecyclerItem) ) {
                items.add(new UserRecyclerItem("&" + nick));
            }
        }

        for(User user : (Set<User>) emptyIfNull(Client.getInstance().getOps(getChannel()))) {
            String nick = user.getNick();
            UserRecyclerItem userRecyclerItem = new UserRecyclerItem(nick);
            if( !items.contains(userRecyclerItem) ) {
                items.add(new UserRecyclerItem("@" + nick));
            }
        }

        for(User user : (Set<User>) emptyIfNull(Client.getInstance().getHalfOps(getChannel()))) {
            String nick = user.getNick();
            UserRecyclerItem userRecyclerItem = new UserRecyclerItem(nick);
            if( !items.contains(userRecyclerItem) ) {
                items.add(new UserRecyclerItem("%" + nick));
            }
        }

        for(User user : (Set<User>) emptyIfNull(Client.getInstance().getVoices(getChannel()))) {
            String nick = user.getNick();
            UserRecyclerItem userRecyclerItem = new UserRecyclerItem(nick);
            if( !items.contains(userRecyclerItem) ) {
                items.add(new UserRecyclerItem("+" + nick));
            }
        }

        // Users with no role come last and carry no prefix.
        for(User user : (Set<User>) emptyIfNull(Client.getInstance().getNormalUsers(getChannel()))) {
            String nick = user.getNick();
            UserRecyclerItem userRecyclerItem = new UserRecyclerItem(nick);
            if( !items.contains(userRecyclerItem) ) {
                items.add(new UserRecyclerItem(nick));
            }
        }

        RecyclerView recyclerView = rootView.findViewById(R.id.user_list);
        // A new adapter on every view creation, so a new view shows the list just built.
        adapter = new MyFlexibleAdapter(items);
        // SINGLE mode keeps at most one selected position, which getSelectedPositions().get(0) in
        // the listener relies on.
        adapter.setMode(SelectableAdapter.Mode.SINGLE);
        // The host activity must be an mChatView; the cast throws otherwise.
        adapter.addListener(new MyItemSelectedListener((mChatView) getActivity(), recyclerView));

        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        FastScroller fastScroller = rootView.findViewById(R.id.fast_scroller);
        // Bind the FastScroller with the RecyclerView
        fastScroller.setEnabled(true);
        fastScroller.setHandleAlwaysVisible(true);
        fastScroller.setAutoHideDelayInMillis(1000);
        fastScroller.setIgnoreTouchesOutsideHandle(false);
        fastScroller.setMinimumScrollThreshold(70);
        adapter.setFastScroller(fastScroller);
        // Without this call onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);

        // The field holds a read-only view of the same local list the adapter received.
        this.items = Collections.unmodifiableList(items);

        AvatarCache ac = AvatarCache.getInstance();
        // Starts a fetch; once registered, this fragment gets onAvatarCacheUpdated calls that
        // rebind the rows.
        ac.fetch();
        ac.addListener(this);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Unregistered with the view gone, so cache updates no longer reach an adapter whose rows
        // are destroyed.
        AvatarCache.getInstance().removeListener(this);
        super.onDestroyView();
    }


}
