package net.ralbero.mchat.view.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import net.ralbero.mchat.R;
import net.ralbero.mchat.interfaces.IConversation;
import net.ralbero.mchat.interfaces.IFragment;
import net.ralbero.mchat.interfaces.IFragmentAdapter;
import net.ralbero.mchat.irc.Client;
import net.ralbero.mchat.irc.ConversationArchive;
import net.ralbero.mchat.irc.Query;
import net.ralbero.mchat.irc.command.Command;
import net.ralbero.mchat.irc.message.Message;
import net.ralbero.mchat.model.AvatarCache;
import net.ralbero.mchat.util.DateUtil;
import net.ralbero.mchat.util.SpaceTokenizer;
import net.ralbero.mchat.util.WhitespaceWatcher;
import net.ralbero.mchat.view.fragment.listener.EditorListener;
import net.ralbero.mchat.view.mChatView;

/**
 * Chat tab for a private conversation with one nick, the "title" argument set by newInstance. It
 * uses the channel page's layouts, and its list is backed by the Query kept in ConversationArchive.
 */
public class QueryFragment extends Fragment implements IFragment, IConversation, IFragmentAdapter<QueryFragment.OutputArrayAdapter> {
    private Query query = null;
    private OutputArrayAdapter outputAdapter = null;
    private ArrayAdapter suggestionAdapter = null;

    public static QueryFragment newInstance(String nick){
        QueryFragment frag = new QueryFragment();
        Bundle args = new Bundle();
        args.putString("title", nick);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_mchat_channel, container, false);

        setHasOptionsMenu(true);

        query = (Query) ConversationArchive.getInstance().findConversation(getTitle());
        if(query == null)
            query = new Query(getTitle());

        ConversationArchive.getInstance().addConversation(query);
        outputAdapter = new OutputArrayAdapter(query.getMessages());

        ListView listView = rootView.findViewById(R.id.messages_list_view);
        listView.setAdapter(outputAdapter);

        final MultiAutoCompleteTextView editText = rootView.findViewById(R.id.text_field);
        final EditorListener editorListener = new EditorListener(getTitle(), Message.TYPE_MESSAGE.QUERY);
        editText.setOnEditorActionListener(editorListener);
        editText.addTextChangedListener(new WhitespaceWatcher());

        suggestionAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line, query.getUsers());
        suggestionAdapter.addAll(Command.getInstance().getCommands());
        editText.setAdapter(suggestionAdapter);
        editText.setTokenizer(new SpaceTokenizer());

        // The send button does what the keyboard's send action does.
        rootView.findViewById(R.id.send_button).setOnClickListener(v -> editorListener.onEditorAction(editText, EditorInfo.IME_ACTION_SEND, null));

        // The radar button belongs to the channel pages.
        rootView.findViewById(R.id.fabRadar).setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.query_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.closeP) {
            ((mChatView) getActivity()).closeCurrentTab();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getTitle() {
        return getArguments().getString("title");
    }

    /**
     * Back handling: an open back-stack entry is popped first, else the main channel's page (the
     * first one) is shown.
     */
    @Override
    public void handleBack() {
        if(getFragmentManager().getBackStackEntryCount() > 0)
            getFragmentManager().popBackStack();
        else
            ((ViewPager) getActivity().findViewById(R.id.pager)).setCurrentItem(0);
    }

    @Override
    public void clear() {
        // Empties the query's message list through the adapter. A shown list keeps the adapter,
        // so later messages still reach it; with no view, the next one makes a new adapter.
        if(outputAdapter != null){
            outputAdapter.clear();
            if(getView() == null)
                outputAdapter = null;
        }
    }

    @Override
    public void notifyDataChanged() {
        if(outputAdapter != null)
            outputAdapter.notifyDataSetChanged();
    }

    @Override
    public void redrawMessages() {
        if(outputAdapter == null || getView() == null) return;

        outputAdapter.notifyDataSetInvalidated();
        final ListView list = getView().findViewById(R.id.messages_list_view);
        list.post(() -> list.smoothScrollToPosition(list.getCount() - 1));
    }

    /**
     * Rebuilds the suggestions as the query's active users plus commands.
     */
    @Override
    public void updateSuggestions() {
        if(query == null || suggestionAdapter == null) return;

        suggestionAdapter.clear();
        suggestionAdapter.addAll(query.getUsers());
        suggestionAdapter.addAll(Command.getInstance().getCommands());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        outputAdapter = null;
        suggestionAdapter = null;
    }

    /**
     * Renders each Message row of the query: time, sender, text or image, avatar and background.
     */
    public class OutputArrayAdapter extends ArrayAdapter<Message> {
        OutputArrayAdapter(List<Message> objects) {
            super(getActivity(), R.layout.listview_row, R.id.message, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            Message message = getItem(position);
            ImageView imageView = view.findViewById(R.id.imageView);
            ImageView avatarView = view.findViewById(R.id.avatar_view);
            TextView messageView = view.findViewById(R.id.message);
            String from = message.getSender();
            boolean isImage = message.getType() == Message.TYPE_MESSAGE.IMAGE_MESSAGE;

            ((TextView) view.findViewById(R.id.timeText)).setText(DateUtil.formatTime(message.getTimestamp()));
            ((TextView) view.findViewById(R.id.title)).setText(message.getType() == Message.TYPE_MESSAGE.ACTION
                    ? getString(R.string.message_action_title) : "INFO".equals(from) ? from : from + " " + getString(R.string.message_title));
            messageView.setText(message.getType() == Message.TYPE_MESSAGE.ACTION ? from + " " + message.getText() : message.getText());
            messageView.setVisibility(isImage ? View.GONE : View.VISIBLE);
            imageView.setVisibility(isImage ? View.VISIBLE : View.GONE);
            if (isImage)
                Glide.with(getActivity()).load(message.getText())
                        .apply(new RequestOptions().placeholder(R.drawable.placeholder_image).error(R.drawable.not_available1))
                        .into(imageView);

            if ("INFO".equals(from)) {
                avatarView.setVisibility(View.GONE);
                view.setBackgroundResource(R.drawable.LightGoldenRodYellow);
                return view;
            }
            avatarView.setVisibility(View.VISIBLE);
            Glide.with(getActivity()).load(AvatarCache.getInstance().getAvatarUrl(from))
                    .apply(new RequestOptions().circleCrop().placeholder(R.drawable.default_avatar).error(R.drawable.default_avatar))
                    .into(avatarView);
            if (from.equalsIgnoreCase(Client.getInstance().getCurrentNick()))
                view.setBackgroundResource(R.drawable.LightYellow);
            else if (message.getType() == Message.TYPE_MESSAGE.ACTION)
                view.setBackgroundResource(R.drawable.action_background);
            else
                view.setBackgroundResource(R.drawable.FloralWhite);
            return view;
        }
    }

}
