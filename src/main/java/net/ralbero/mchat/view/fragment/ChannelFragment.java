/*
 * Shows one IRC channel as a fragment: a message list backed by the channel's stored messages, an
 * input field with nick and command completion, an options menu, and dialogs for joining channels
 * and claiming a reward. onCreateView finds or creates the Channel in ConversationArchive and
 * binds OutputArrayAdapter straight to its message list, so notifyDataChanged, redrawMessages and
 * clear all act on that one list. Outgoing text, joins and scroll position go out through EventBus
 * as events. Tapping a message opens an action mode whose actions the activity carries out. The
 * reward dialog's RewardManager callback lives only while the dialog is open, and onStop and
 * onDestroyView dismiss dialogs and drop adapters.
 */
package net.ralbero.mchat.view.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import net.ralbero.mchat.PreferenceArchive;
import net.ralbero.mchat.R;
import net.ralbero.mchat.events.BusScrollEvent;
import net.ralbero.mchat.interfaces.IConversation;
import net.ralbero.mchat.interfaces.IFragment;
import net.ralbero.mchat.interfaces.IFragmentAdapter;
import net.ralbero.mchat.irc.Channel;
import net.ralbero.mchat.irc.Client;
import net.ralbero.mchat.irc.Conversation;
import net.ralbero.mchat.irc.ConversationArchive;
import net.ralbero.mchat.irc.command.Command;
import net.ralbero.mchat.irc.events.BusEditorActionEvent;
import net.ralbero.mchat.irc.events.BusJoinChannelEvent;
import net.ralbero.mchat.irc.message.Message;
import net.ralbero.mchat.model.AvatarCache;
import net.ralbero.mchat.util.DateUtil;
import net.ralbero.mchat.util.Nickname;
import net.ralbero.mchat.util.RealnameParser;
import net.ralbero.mchat.util.RewardManager;
import net.ralbero.mchat.util.SpaceTokenizer;
import net.ralbero.mchat.util.WhitespaceWatcher;
import net.ralbero.mchat.util.ZoomAnimation;
import net.ralbero.mchat.view.RadarActivity;
import net.ralbero.mchat.view.fragment.listener.EditorListener;
import net.ralbero.mchat.view.mChatView;

import org.greenrobot.eventbus.EventBus;

import pl.droidsonroids.gif.GifImageView;

public class ChannelFragment extends Fragment implements IFragment, IConversation, IFragmentAdapter<ChannelFragment.OutputArrayAdapter> {
    /**
     * The conversation this fragment shows, taken from ConversationArchive by title in
     * onCreateView or created there; updateSuggestions also creates it when still null.
     */
    private Channel channel = null;
    /**
     * Backed directly by channel's message list, so clearing the adapter empties the stored
     * messages too; set to null in onDestroyView and, with no view, in clear().
     */
    private OutputArrayAdapter outputAdapter = null;
    /**
     * Completion list for the text field: channel users followed by command names, refilled in
     * that order by updateSuggestions.
     */
    private ArrayAdapter suggestionAdapter = null;
    /**
     * Dialogs are kept in fields so onStop can dismiss whichever of them is still open.
     */
    private AlertDialog exitDialog = null;
    private AlertDialog channelPickerDialog = null;
    private AlertDialog rewardDialog = null;
    /**
     * Reward entry of the current options menu, kept so updateRewardMenuItem can enable or disable
     * it later; null until the menu is built or when the inflated menu has no reward item.
     */
    private MenuItem rewardMenuItem = null;
    /**
     * Cached RewardManager singleton, filled lazily by getRewardManager and cleared in
     * onDestroyView.
     */
    private RewardManager rewardManager = null;
    /**
     * True while the list is scrolled to (or one row from) the bottom; recomputed on every scroll
     * and published with BusScrollEvent.
     */
    private boolean autoScroll = true;

    private OutputArrayAdapter getOutputAdapter(){
        return outputAdapter;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The main channel gets its own menu resource; every other channel uses the normal one.
        // The comparison ignores case, so "#Main" and "#main" both count as the main channel.
        if(getTitle().equalsIgnoreCase(Client.getInstance().getMainChannel()))
            inflater.inflate(R.menu.mchat_start_menu, menu);
        else
            inflater.inflate(R.menu.mchat_menu, menu);



        // The user-list item (closeP4) is shown only when this channel is already joined; if the
        // archive has no conversation for the title the item keeps its inflated state.
        Conversation c = ConversationArchive.getInstance().findConversation(getTitle());

        if(c != null) {
            if(((Channel)c).isJoined())
                menu.findItem(R.id.closeP4).setEnabled(true).setVisible(true);
            else
                menu.findItem(R.id.closeP4).setEnabled(false).setVisible(false);
        }

        // When disconnected both the join item and the user-list item are hidden, overriding the
        // joined check above.
        if(Client.getInstance().isConnected())
            menu.findItem(R.id.join).setEnabled(true).setVisible(true);
        else{
            menu.findItem(R.id.join).setEnabled(false).setVisible(false);
            menu.findItem(R.id.closeP4).setEnabled(false).setVisible(false);
        }

        // Save MenuItem reference for dynamic enable/disable
        rewardMenuItem = menu.findItem(R.id.reward);
        // Runs after rewardMenuItem is set so the reward item starts enabled only when a reward is
        // available and the client is connected.
        updateRewardMenuItem();

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Factory that stores the channel name as the "title" argument; getTitle reads it back, so a
     * fragment made any other way has no title.
     */
    public static ChannelFragment newInstance(String channel){
        // Only names starting with '#' are accepted: "#help" passes, "help" throws
        // IllegalArgumentException.
        if(!channel.startsWith("#"))
            throw new IllegalArgumentException("Channel name not starting with symbol #: " + channel);
        ChannelFragment frag = new ChannelFragment();
        Bundle args = new Bundle();
        args.putString("title", channel);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The last two arguments ensure LayoutParams are inflated
        // properly.
        View rootView = inflater.inflate(
                R.layout.fragment_mchat_channel, container, false);

        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // called.
        setHasOptionsMenu(true);

        // Reuses the conversation already stored under this title so messages received before the
        // view existed are shown; the cast assumes the stored conversation is a Channel.
        channel = (Channel) ConversationArchive.getInstance().findConversation(getTitle());
        if(channel == null)
            channel = new Channel(getTitle());

        // Registers the channel in the archive whether it was found or newly created, so later
        // lookups by title reach this same object.
        ConversationArchive.getInstance().addConversation(channel);
        // After onDestroyView the field is null, so each new view gets a fresh adapter bound to
        // the current activity.
        if(outputAdapter == null)
            outputAdapter = new OutputArrayAdapter(R.layout.listview_row, R.id.message, channel.getMessages());

        ListView listView = rootView.findViewById(R.id.messages_list_view);
        listView.setAdapter(outputAdapter);
        // Single choice mode lets the list remember the tapped row, which the action mode reads
        // through getCheckedItemPosition.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        // A tap on a row starts the contextual action mode for that message.
        listView.setOnItemClickListener(new MyMessageSelectedListener((mChatView) getActivity(), listView));
        listView.setOnScrollListener(new MyScrollingListener());


        MultiAutoCompleteTextView editText = rootView.findViewById(R.id.text_field);
        AppCompatImageButton sendButton = rootView.findViewById(R.id.send_button);


        // Keyboard send actions are handled by EditorListener, which is given this channel's title
        // and the channel message type.
        editText.setOnEditorActionListener(new EditorListener(getTitle(), Message.TYPE_MESSAGE.CHANNEL));

        editText.addTextChangedListener(new WhitespaceWatcher());

        // Built only once per view; onDestroyView nulls it so a recreated view builds it again.
        if(suggestionAdapter == null) {
            // Suggestions start from the channel's users, followed by all command names.
            // updateSuggestions rebuilds them in the same order.
            suggestionAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line, channel.getUsers());
            suggestionAdapter.addAll(Command.getInstance().getCommands());
        }
        // The tokenizer set below decides where each completed word begins and ends inside the
        // text field.
        editText.setAdapter(suggestionAdapter);

        editText.setTokenizer(new SpaceTokenizer());

        // The send button goes through SendListener, a separate path from the keyboard action
        // handled by EditorListener.
        sendButton.setOnClickListener(new SendListener());

        // Radar
        rootView.findViewById(R.id.fabRadar).setOnClickListener(this::openRadar);

        return rootView;
    }

    /**
     * Opens RadarActivity as a new activity on top of the current one.
     */
    private void openRadar(View v) {
        startActivity(new Intent(getActivity(), RadarActivity.class));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Tracks whether the user is at the end of the list and broadcasts that state for this
     * channel.
     */
    class MyScrollingListener implements AbsListView.OnScrollListener{
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Example: first=10, visible=5, total=20 gives 16 < 20, so autoScroll turns false;
            // first=14, visible=5, total=20 gives 20, not below 20, so it stays true even though
            // one row below is still hidden.
            if((firstVisibleItem + 1 + visibleItemCount) < totalItemCount)
                autoScroll = false;
            else
                autoScroll = true;

            // Posted on every scroll callback, not only when the flag changes, so listeners
            // receive repeated events with the same value.
            EventBus.getDefault().post(new BusScrollEvent(getTitle(), autoScroll));
        }
    }

    /**
     * Sends the text field's content to this channel when the send button is pressed.
     */
    class SendListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Each guard returns silently: no view, no text field, no connection, or an empty
            // field means nothing is sent and the text stays in place.
            if(getView() == null) return;

            MultiAutoCompleteTextView editText = getView().findViewById(R.id.text_field);

            if(editText == null) return;
            if(!Client.getInstance().isConnected()) return;
            if(editText.getText().toString().isEmpty()) return;


            // The message names the current nick in both the sender and the next field, is stamped
            // with the current time, and is routed by this fragment's title; whatever receives
            // BusEditorActionEvent does the actual sending.
            EventBus.getDefault().post(new BusEditorActionEvent(new Message(editText.getText().toString(),
                    Client.getInstance().getCurrentNick(), Client.getInstance().getCurrentNick(), System.currentTimeMillis(),
                    Message.TYPE_MESSAGE.CHANNEL), getTitle()));

            // Cleared only after posting, so the text is not lost when an earlier guard returns.
            editText.setText("");
        }
    }

    /**
     * Drives the contextual action mode for a tapped message: onItemClick starts it,
     * onCreateActionMode picks the message and menu, and onActionItemClicked passes the chosen
     * action to the activity.
     */
    class MyMessageSelectedListener implements ActionMode.Callback, AdapterView.OnItemClickListener {
        mChatView activity = null;
        ListView listView = null;
        /**
         * Non-null while an action mode is open, so a second tap does not start another one.
         */
        ActionMode actionMode;

        /**
         * Message captured when the action mode was created; reset to null when it closes.
         */
        Message selectedMessage = null;

        MyMessageSelectedListener(mChatView activity, ListView listView){
            this.activity = activity;
            this.listView = listView;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Returning false here makes the framework cancel the action mode, and startActionMode
            // then returns null.
            Conversation c = ConversationArchive.getInstance().findConversation(getTitle());
            if(c == null) return false;

            // The checked position comes from the single choice mode set on the list; with no row
            // checked the mode is not started.
            int currentPosition = listView.getCheckedItemPosition();
            if (currentPosition == ListView.INVALID_POSITION || listView.getChoiceMode() == ListView.CHOICE_MODE_NONE){
                return false;
            }
            // The message list can change between the tap and this call, so a position past the
            // end also cancels the mode instead of throwing.
            try {
                selectedMessage = c.getMessage(currentPosition);
            }
            catch(IndexOutOfBoundsException ex){
                return false;
            }
            MenuInflater inflater = activity.getMenuInflater();
            // The context menu depends on client state: context2 for an IRC operator, context3 for an
            // operator of this channel, and context1 otherwise.
            if (Client.getInstance().isIrcop())
                inflater.inflate(R.menu.mchat_message_context2, menu);
            else if (Client.getInstance().isChannelOperator(getTitle()))
                inflater.inflate(R.menu.mchat_message_context3, menu);
            else
                inflater.inflate(R.menu.mchat_message_context1, menu);
            // The action mode title is the channel stored on the message itself, not this
            // fragment's title.
            mode.setTitle((selectedMessage.getChannel()));

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Nothing to update after creation, so the menu is reported unchanged.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The activity receives the menu item id, the checked row, the captured message and
            // this channel's title; the action mode closes afterwards either way.
            boolean rtn = activity.handleMessageAction(item.getItemId(), listView.getCheckedItemPosition(), selectedMessage, getTitle());
            actionMode.finish();
            return rtn;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Resetting these lets the next tap start a new action mode, and clearing the choices
            // removes the row highlight.
            actionMode = null;
            selectedMessage = null;

            listView.clearChoices();
            listView.requestLayout();
        }

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // If onCreateActionMode refused, startActionMode returns null and actionMode stays
            // null, so the next tap tries again.
            if (actionMode == null) {
                actionMode = activity.startActionMode(this);
            }
        }
    }

    @Override
    public String getTitle() {
        // Reads the name stored by newInstance; there is no fallback if the arguments are missing.
        return getArguments().getString("title");
    }

    @Override
    public void clear() {
        // Empties the channel's message list through the adapter. A shown list keeps the adapter,
        // so later messages still reach it; with no view, the next one makes a new adapter.
        if(getOutputAdapter() != null){
            // Clearing the adapter also empties channel's message list, since the adapter holds
            // that list directly.
            getOutputAdapter().clear();
            if(getView() == null)
                outputAdapter = null;
        }
    }

    @Override
    public void handleBack() {
        // An open back stack entry, such as the user list from the menu, is closed first; only
        // with an empty back stack does Back leave the app.
        if(getFragmentManager().getBackStackEntryCount() == 0) {
            // While connected the user must confirm leaving; when offline the app exits at once.
            if (Client.getInstance().isConnected()) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getActivity().getString(R.string.channel_online))
                        .setCancelable(false)
                        .setPositiveButton(getActivity().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((mChatView) getActivity()).exitApp();
                                getActivity().finish();
                            }
                        })
                        .setNegativeButton(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                exitDialog = builder.create();
                // Exceptions from show() are swallowed, so if the dialog cannot be shown the Back
                // press simply does nothing.
                try {
                    exitDialog.show();
                } catch (Exception ignored) {
                }
            } else {
                ((mChatView) getActivity()).exitApp();
                getActivity().finish();
            }
        }
        else{
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void notifyDataChanged() {
        // Does nothing when no adapter exists, for example after the view was destroyed.
        if(getOutputAdapter() != null)
            getOutputAdapter().notifyDataSetChanged();
    }

    @Override
    public void redrawMessages() {
        if(getOutputAdapter() == null) return;

        // Invalidation makes the list rebuild every row, unlike notifyDataChanged which only
        // refreshes them.
        getOutputAdapter().notifyDataSetInvalidated();

        final ListView list = getActivity().findViewById(R.id.messages_list_view);
        // The scroll is posted so it runs after the list has processed the invalidation and knows
        // its new item count.
        list.post(new Runnable() {
            public void run() {
                // This throws if clear() dropped the adapter (no view) before the post runs,
                // because getOutputAdapter() would then be null.
                list.smoothScrollToPosition(getOutputAdapter().getCount()-1);
            }
        });
    }

    @Override
    public void updateSuggestions() {
        // Creates and registers the channel here too, because this can run before onCreateView has
        // set the field.
        if(channel == null) {
            channel = new Channel(getTitle());
            ConversationArchive.getInstance().addConversation(channel);
        }
        if(suggestionAdapter == null)
            suggestionAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line, channel.getUsers());

        // The list is rebuilt rather than patched: users first, then command names, the same order
        // onCreateView uses.
        suggestionAdapter.clear();
        suggestionAdapter.addAll(channel.getUsers());
        suggestionAdapter.addAll(Command.getInstance().getCommands());
    }

    /**
     * Row adapter for the channel's messages; each row shows time, a title, and either text or an
     * image, with a background chosen by message type and by whether the row mentions or comes
     * from the current user.
     */
    public class OutputArrayAdapter extends ArrayAdapter<Message> {
        OutputArrayAdapter(int layoutId, int textViewResourceId, List<Message> objects) {
            super(getActivity(), layoutId, textViewResourceId, objects);
        }

        /**
         * Caches a row's views in its tag so recycled rows skip the lookups.
         */
        class ViewHolder{
            TextView timeView = null;
            TextView titleView = null;
            TextView messageView = null;
            GifImageView imageView = null;
            ImageView avatarView = null;

            int textColor;

            ViewHolder(View view){
                timeView = view.findViewById(R.id.timeText);
                titleView = view.findViewById(R.id.title);
                messageView = view.findViewById(R.id.message);
                imageView = view.findViewById(R.id.imageView);
                avatarView = view.findViewById(R.id.avatar_view);

                // The title's original color is saved once so getView can restore it on recycled
                // rows after a gender color was applied.
                textColor = titleView.getCurrentTextColor();
            }
        }

        /**
         * Carica l'avatar del mittente tramite Glide
         */
        private void loadAvatar(ImageView imageView, String nick) {
            // The avatar address comes from AvatarCache by nick; the default avatar is used both
            // while loading and when the load fails.
            String avatar = AvatarCache.getInstance().getAvatarUrl(nick);
            Glide.with(getActivity())
                    .load(avatar)
                    .apply(new RequestOptions()
                            .circleCrop()
                            .placeholder(R.drawable.default_avatar)
                            .error(R.drawable.default_avatar))
                    .into(imageView);
        }

        @Override
        public Message getItem(int position) {
            return super.getItem(position);
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The base adapter creates or recycles the row; the tag tells whether this row already
            // has a holder.
            View view = super.getView(position, convertView, parent);
            ViewHolder holder = (ViewHolder) view.getTag();

            if(holder == null){
                holder = new ViewHolder(view);
                view.setTag(holder);
            }
            // Every row first goes back to the default state, because a recycled row may still
            // carry an image, a hidden message, an avatar or a gender color from its earlier use.
            holder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            holder.imageView.setVisibility(View.GONE);
            holder.messageView.setVisibility(View.VISIBLE);
            holder.titleView.setTextColor(holder.textColor);
            holder.avatarView.setVisibility(View.GONE);

            // The message is read from the channel's list by position, the same list the adapter
            // was given.
            Message message = (Message) channel.getMessages().get(position);
            // Server and status events (kick, mode, join, nick, part, quit, info, topic, clones,
            // whois, whowas, command list) get a fixed title and one of three backgrounds, with no
            // sender, avatar or nick highlight.
            if (message.getType() == Message.TYPE_MESSAGE.KICK) {
                holder.timeView.setText(DateUtil.formatTime(message.getTimestamp()));
                holder.titleView.setText("KICK");
                holder.messageView.setText(message.getText());
                view.setBackgroundResource(R.drawable.LightGoldenRodYellow);
            } else if (message.getType() == Message.TYPE_MESSAGE.CMODE) {
                holder.timeView.setText(DateUtil.formatTime(message.getTimestamp()));
                holder.titleView.setText("MODE");
                holder.messageView.setText(message.getText());
                view.setBackgroundResource(R.drawable.LightGoldenRodYellow);
            } else if (message.getType() == Message.TYPE_MESSAGE.JOIN) {
                holder.timeView.setText(DateUtil.formatTime(message.getTimestamp()));
                holder.titleView.setText("JOIN");
                holder.messageView.setText(message.getText());
                view.setBackgroundResource(R.drawable.DarkGoldenRod);
            } else if (message.getType() == Message.TYPE_MESSAGE.NICKCHANGE) {
                holder.timeView.setText(DateUtil.formatTime(message.getTimestamp()));
                holder.titleView.setText("NICK");
                holder.messageView.setText(message.getText());
                view.setBackgroundResource(R.drawable.GreenYellow);
            } else if (message.getType() == Message.TYPE_MESSAGE.PART) {
                holder.timeView.setText(DateUtil.formatTime(message.getTimestamp()));
                holder.titleView.setText("PART");
                holder.messageView.setText(message.getText());
                view.setBackgroundResource(R.drawable.DarkGoldenRod);
            } else if (message.getType() == Message.TYPE_MESSAGE.QUIT) {
                holder.timeView.setText(DateUtil.formatTime(message.getTimestamp()));
                holder.titleView.setText("QUIT");
                holder.messageView.setText(message.getText());
                view.setBackgroundResource(R.drawable.DarkGoldenRod);
            } else if (message.getType() == Message.TYPE_MESSAGE.INFO) {
                holder.timeView.setText(DateUtil.formatTime(message.getTimestamp()));
                holder.titleView.setText("INFO");
                holder.messageView.setText(message.getText());
                view.setBackgroundResource(R.drawable.LightGoldenRodYellow);
            } else if (message.getType() == Message.TYPE_MESSAGE.TOPIC) {
                holder.timeView.setText(DateUtil.formatTime(message.getTimestamp()));
                holder.titleView.setText("TOPIC");
                holder.messageView.setText(message.getText());
                view.setBackgroundResource(R.drawable.LightGoldenRodYellow);
            } else if (message.getType() == Message.TYPE_MESSAGE.CLONES) {
                holder.timeView.setText(DateUtil.formatTime(message.getTimestamp()));
                holder.titleView.setText(getString(R.string.clones_title));
                holder.messageView.setText(message.getText());
                view.setBackgroundResource(R.drawable.LightGoldenRodYellow);
            } else if (message.getType() == Message.TYPE_MESSAGE.WHOIS) {
                holder.timeView.setText(DateUtil.formatTime(message.getTimestamp()));
                holder.titleView.setText(getString(R.string.whois_title));
                holder.messageView.setText(message.getText());
                view.setBackgroundResource(R.drawable.LightGoldenRodYellow);
            } else if (message.getType() == Message.TYPE_MESSAGE.WHOWAS) {
                holder.timeView.setText(DateUtil.formatTime(message.getTimestamp()));
                holder.titleView.setText(getString(R.string.whowas_title));
                holder.messageView.setText(message.getText());
                view.setBackgroundResource(R.drawable.LightGoldenRodYellow);
            } else if (message.getType() == Message.TYPE_MESSAGE.COMMANDS_LIST) {
                holder.timeView.setText(DateUtil.formatTime(message.getTimestamp()));
                holder.titleView.setText(getString(R.string.commands_title));
                holder.messageView.setText(message.getText());
                view.setBackgroundResource(R.drawable.LightGoldenRodYellow);
            } else if (message.getType() == Message.TYPE_MESSAGE.IMAGE_MESSAGE) {
                // For images the message text is used as the image source; the text view is filled
                // but hidden.
                holder.timeView.setText(DateUtil.formatTime(message.getTimestamp()));
                holder.titleView.setText("");
                holder.imageView.setVisibility(View.VISIBLE);
                holder.messageView.setVisibility(View.GONE);
                holder.messageView.setText(message.getText());
                // This local shadows the channel field and holds the channel named in the message.
                String channel = message.getChannel();

                // Glide treats Integer.MIN_VALUE as its original-size marker, so the image is
                // loaded at full size rather than fitted to the view.
                RequestOptions requestOptions = new RequestOptions()
                        .placeholder(R.drawable.placeholder_image)
                        .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                        .error(R.drawable.not_available1);

                Glide.with(getActivity())
                        .load(message.getText())
                        .apply(requestOptions)
                        .into(holder.imageView);

                try {
                    holder.imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping the image zooms it through ZoomAnimation with a duration of
                            // 3000 ms.
                            ZoomAnimation zoomAnimation = new ZoomAnimation(getActivity());
                            zoomAnimation.zoomView(v, 3000L);
                        }
                    });
                } catch (Exception ex) {
                    Log.e("mChatView", ex.getMessage());
                }

                // Images from another channel get a different background than those posted to this
                // one.
                if (!channel.equalsIgnoreCase(getTitle()))
                    view.setBackgroundResource(R.drawable.WhiteSmoke);
                else
                    view.setBackgroundResource(R.drawable.FloralWhite);
            } else {
                // Everything else is treated as a chat line; ACTION marks an action message, which
                // shows sender and text in the body.
                boolean isAction = (message.getType() == Message.TYPE_MESSAGE.ACTION);
                String from = message.getSender();
                // The extra field is put in front of the nick in the title and, for actions, in
                // the body.
                String mode = message.getExtra();

                // Senders of 22 or more characters get no time, leaving room for the long name; a
                // 21-character sender still shows it.
                if(from.length() >= 22)
                    holder.timeView.setText("");
                else
                    holder.timeView.setText(DateUtil.formatTime(message.getTimestamp()));
                if (isAction) {

                    holder.titleView.setText(getResources().getString(R.string.message_action_title));
                } else {
                    holder.titleView.setText(mode + from + " " + getResources().getString(R.string.message_title));
                }

                // Colore del titolo in base al realname del mittente
                String senderRealname = Client.getInstance().getUserRealName(from);
                RealnameParser.ParsedRealname pr = RealnameParser.parse(senderRealname);
                // A null parse result gives a null gender key; the color is applied only when
                // getGenderColor returns non-zero, otherwise the reset color from the holder
                // remains.
                Character senderGenderKeyword = pr != null ? pr.gender : null;
                int genderColor = RealnameParser.getGenderColor(getActivity(), senderGenderKeyword);
                if (genderColor != 0) {
                    holder.titleView.setTextColor(genderColor);
                }

                // Mostra avatar e carica immagine
                holder.avatarView.setVisibility(View.VISIBLE);
                loadAvatar(holder.avatarView, from);



                if (isAction)
                    holder.messageView.setText(mode + from + " " + message.getText());
                else
                    holder.messageView.setText(message.getText());

                if(isAction) {
                    String nick = Client.getInstance().getCurrentNick();
                    // Own action lines get their own background; otherwise the text is checked for
                    // a mention of the current nick.
                    if(from.equalsIgnoreCase(nick))
                        view.setBackgroundResource(R.drawable.LightSteelBlue);
                    else {
                        String sanitizedNick = Nickname.sanitize(nick);
                        // Exact occurrences of the nick are first rewritten to the sanitized form
                        // the pattern is built from, so they can match it.
                        String msg = message.getText().replace(nick, sanitizedNick);
                        // Word boundaries stop partial hits, so nick "Bob" matches "hi bob!"
                        // ignoring case but not "bobby"; a mention gets the highlight background,
                        // any other line the action background.
                        final Pattern nickPattern = Pattern.compile(".*\\b" + Pattern.quote(sanitizedNick) + "\\b.*", Pattern.CASE_INSENSITIVE);
                        if (nickPattern.matcher(msg).find())
                            view.setBackgroundResource(R.drawable.LimeGreen);
                        else
                            view.setBackgroundResource(R.drawable.action_background);
                    }
                }
                else {
                    String nick = Client.getInstance().getCurrentNick();
                    // Own plain messages get one background, messages mentioning the current nick
                    // another, and the rest the default.
                    if(from.equalsIgnoreCase(nick))
                        view.setBackgroundResource(R.drawable.LightYellow);
                    else {
                        String sanitizedNick = Nickname.sanitize(nick);
                        // The same mention check as for actions: the nick is rewritten to its
                        // sanitized form, then matched as a whole word ignoring case.
                        String msg = message.getText().replace(nick, sanitizedNick);
                        final Pattern nickPattern = Pattern.compile(".*\\b" + Pattern.quote(sanitizedNick) + "\\b.*", Pattern.CASE_INSENSITIVE);
                        if (nickPattern.matcher(msg).find())
                            view.setBackgroundResource(R.drawable.LawnGreen);
                        else
                            view.setBackgroundResource(R.drawable.FloralWhite);
                    }
                }
            }
            return view;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        mChatView activity = (mChatView)getActivity();
        String channel = getTitle();
        // Each handled item returns true so the event stops here; unknown items go to the base
        // class.
        switch (item.getItemId()) {
            case R.id.reward:
                showRewardDialog();
                return true;
            case R.id.actions:
                activity.exportConversation(channel);
                return true;
            case R.id.join:
                // An IllegalStateException from building or showing the picker is ignored and the
                // item still counts as handled.
                try {
                    showChannelPicker();
                }
                catch(IllegalStateException ex){}
                return true;
            case R.id.closeP:
                // Parts the channel on the server, then asks the activity to close this tab.
                Client.getInstance().partChannel(channel);
                activity.closeCurrentTab();
                return true;
            case R.id.closeP4:
                UserRecylerFragment fragment = null;
                FragmentManager fragmentManager = getFragmentManager();
                // The user-list item works as a toggle: with a back stack entry present it closes
                // the list, otherwise it opens one.
                if(fragmentManager.getBackStackEntryCount() > 0)
                    fragmentManager.popBackStack();
                else {
                    // The user list is added over the whole content area with a lowercased tag,
                    // and its back stack entry lets handleBack or this item close it.
                    fragment = UserRecylerFragment.newInstance("Utenti di " + getTitle().toLowerCase(Locale.getDefault()), getTitle());
                    // commitAllowingStateLoss lets the transaction go through even when the
                    // activity state was already saved.
                    fragmentManager.beginTransaction().add(android.R.id.content, fragment, fragment.getTitle().toLowerCase(Locale.getDefault()))
                            .addToBackStack(null)
                            .commitAllowingStateLoss();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showChannelPicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final String[] spanishChannels = {"#Hispano", "#Argentina", "#Chile", "#Colombia", "#Mexico", "#Peru", "#Uruguay", "#Venezuela", "#English", "#Sexo", "#Juegos"};
        // Each picker gets a fresh all-false array the same length as its channel list, so nothing
        // starts checked.
        final boolean[] spanishCheckedChannels = {false, false, false, false, false, false, false, false, false, false, false};
        final String[] italianChannels = {"#ChatGratis", "#ChatGiochi", "#Over35", "#Single", "#ChatGay", "#Adulti", "#Hispano", "#English"};
        final boolean[] italianCheckedChannels = {false, false, false, false, false, false, false, false};
        final String[] englishChannels = {"#English", "#India", "#USA"};
        final boolean[] englishCheckedChannels = {false, false, false};
        // Network 0 chooses the list by device language, and 1, 2 and 3 pick fixed lists.
        int network = PreferenceArchive.getInstance().getNetwork(getActivity());

        final String[] channels;
        final boolean[] checkedChannels;
        if (network == 0) {
            String locale =  Locale.getDefault().getLanguage();

            // Example: language "en" shows the three-entry list, "it" the eight-entry list, "es"
            // and any other language the eleven-entry list.
            switch (locale) {
                case "en":
                    channels = englishChannels;
                    checkedChannels = englishCheckedChannels;
                    break;
                case "es":
                    channels = spanishChannels;
                    checkedChannels = spanishCheckedChannels;
                    break;
                case "it":
                    channels = italianChannels;
                    checkedChannels = italianCheckedChannels;
                    break;
                default:
                    channels = spanishChannels;
                    checkedChannels = spanishCheckedChannels;
                    break;
            }
        } else if (network == 1) {
            channels = englishChannels;
            checkedChannels = englishCheckedChannels;
        } else if (network == 2) {
            channels = italianChannels;
            checkedChannels = italianCheckedChannels;
        } else if (network == 3) {
            channels = spanishChannels;
            checkedChannels = spanishCheckedChannels;
        } else {
            channels = null;
            checkedChannels = null;
        }

        builder.setMultiChoiceItems(channels, checkedChannels,
                new DialogInterface.OnMultiChoiceClickListener() {
                    // Keeps the checked state of each channel
                    @Override
                    public void onClick(DialogInterface dialog, int indexSelected,
                                        boolean isChecked) {
                        // The listener writes into the same array passed to the dialog, so the
                        // join button sees the final selection.
                        checkedChannels[indexSelected] = isChecked;
                    }
                })
                .setCancelable(true)
                .setPositiveButton(getActivity().getString(R.string.joinbutton),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // One join event is posted per checked entry: checking the first
                                // and third entries posts two events, each carrying the client's
                                // secret.
                                for(int i = 0; i < checkedChannels.length; i ++){
                                    if(checkedChannels[i])
                                        EventBus.getDefault().post(new BusJoinChannelEvent(channels[i], Client.getInstance().getSecret()));
                                }
                            }
                        });

        channelPickerDialog = builder.create();
        channelPickerDialog.show();
    }

    /**
     * Invia un messaggio nel canale principale per informare
     * che l'utente ha riscattato la ricompensa
     */
    private void sendRewardMessage(int points) {
        String mainChannel = Client.getInstance().getMainChannel();
        // Nothing is sent when no main channel is known or its name is empty.
        if (mainChannel != null && !mainChannel.isEmpty()) {
            // The points value is placed inside the fixed announcement text.
            String text = "\uD83C\uDFF4\u200D\uD83D\uDDE1\u200D\uD83D\uDDE1 Ho riscattato il mio premio, +" + points + " punti! \uD83C\uDF89";
            Client.getInstance().sendMessage(text, mainChannel);
        }
    }

    private RewardManager getRewardManager() {
        // The singleton is fetched on first use and cached until onDestroyView clears it.
        if (rewardManager == null) {
            rewardManager = RewardManager.getInstance();
        }
        return rewardManager;
    }

    /**
     * Abilita la voce del premio nel menu solo se la ricompensa
     * è disponibile e il client è connesso
     */
    private void updateRewardMenuItem() {
        // Does nothing before the menu exists or when the menu has no reward item.
        if (rewardMenuItem == null) return;
        boolean available = getRewardManager().isRewardAvailable();
        boolean connected = Client.getInstance().isConnected();
        rewardMenuItem.setEnabled(available && connected);
    }

    private void showRewardDialog() {
        // Returns when the fragment is no longer attached, since the dialog needs the activity.
        if (getActivity() == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.reward_title);
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_reward, null);
        builder.setView(dialogView);
        final TextView rewardText = dialogView.findViewById(R.id.rewardText);
        final Button rewardButton = dialogView.findViewById(R.id.rewardButton);
        final ProgressBar rewardProgress = dialogView.findViewById(R.id.rewardProgress);

        // Assigned before the callback is registered, because the callback reads this field to
        // check whether the dialog is showing.
        rewardDialog = builder.create();

        // Registra callback per aggiornamenti UI
        getRewardManager().setCallback(new RewardManager.RewardCallback() {
            @Override
            public void onPointsAwarded(final int points, final boolean firstBonus) {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(() -> {
                    if (rewardDialog != null && rewardDialog.isShowing()) {
                        String bonusStr = firstBonus ? getString(R.string.reward_bonus_suffix) : "";
                        rewardText.setText(getString(R.string.reward_points, points, bonusStr));
                        rewardButton.setVisibility(View.GONE);
                        rewardProgress.setVisibility(View.GONE);
                        // Inside the lambda, this refers to the anonymous callback, so the delayed
                        // call runs its dismissRewardDialog helper below.
                        new Handler(Looper.getMainLooper())
                            .postDelayed(this::dismissRewardDialog, 1500);
                    }
                    Toast.makeText(getActivity(),
                            getString(R.string.reward_got_points, points),
                            Toast.LENGTH_LONG).show();
                    sendRewardMessage(points);
                });
            }

            @Override
            public void onStatusChanged(final boolean available, final long remainingMs, final Integer points) {
                // Updates that arrive while the dialog is closed are dropped; otherwise both the
                // dialog and the menu item reflect the new status.
                if (getActivity() == null || rewardDialog == null || !rewardDialog.isShowing()) return;
                getActivity().runOnUiThread(() -> {
                    updateRewardView(available, remainingMs, points, rewardText, rewardButton, rewardProgress);
                    updateRewardMenuItem();
                });
            }

            @Override
            public void onError(final int httpCode, final String reason) {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(() -> {
                    // On failure the progress is hidden and the button returned, so the user can
                    // try again; the text explains the error.
                    if (rewardDialog != null && rewardDialog.isShowing()) {
                        rewardProgress.setVisibility(View.GONE);
                        rewardButton.setVisibility(View.VISIBLE);
                        rewardText.setText(getRewardErrorMessage(httpCode, reason));
                    }
                });
            }

            private void dismissRewardDialog() {
                if (rewardDialog != null && rewardDialog.isShowing())
                    rewardDialog.dismiss();
            }
        });

        // Carica lo stato attuale del premio
        getRewardManager().refreshStatus();

        // Quando il dialog viene chiuso (qualunque modo), rimuovi il callback
        rewardDialog.setOnDismissListener(dialog -> clearRewardCallback(dialog));

        // Shown before the button listener is set; a click can only arrive after show returns on
        // the UI thread.
        rewardDialog.show();

        // Click sul bottone del premio
        rewardButton.setOnClickListener((View v) -> startRewardRequest(rewardProgress, rewardButton, rewardText, v));
    }

    private void clearRewardCallback(DialogInterface dialog) {
        // Without this the manager would keep calling into views of a closed dialog.
        getRewardManager().setCallback(null);
    }

    /**
     * Shows the progress state and starts the claim; the result comes back through onPointsAwarded
     * or onError of the registered callback.
     */
    private void startRewardRequest(ProgressBar rewardProgress, Button rewardButton, TextView rewardText, View v) {
        rewardProgress.setVisibility(View.VISIBLE);
        rewardButton.setVisibility(View.GONE);
        rewardText.setText(R.string.reward_loading);
        getRewardManager().claim();
    }

    /**
     * Aggiorna il dialog in base allo stato del premio.
     */
    private void updateRewardView(boolean available, long remainingMs, Integer points,
                                  TextView rewardText, Button rewardButton, ProgressBar rewardProgress) {
        if (available) {
            rewardText.setText(R.string.reward_available);
            rewardButton.setVisibility(View.VISIBLE);
            rewardButton.setEnabled(true);
            rewardProgress.setVisibility(View.GONE);
        } else {
            // Premio non disponibile: mostra il tempo rimanente
            String formatted = getRewardManager().formatRemaining(remainingMs);
            rewardText.setText(getString(R.string.reward_claimed) + "\n"
                    + getString(R.string.reward_remaining, formatted));
            rewardButton.setVisibility(View.GONE);
            rewardProgress.setVisibility(View.GONE);
        }
    }

    private String getRewardErrorMessage(int httpCode, String reason) {
        // Maps the server result to a message: 401 nick mismatch, 403 not registered or denied by
        // reason, 404 no reward, 429 cooldown; any other code is matched by reason, falling back
        // to a generic error.
        switch (httpCode) {
            case 401: return getString(R.string.reward_err_nick_mismatch);
            case 403:
                if ("not_registered".equals(reason)) return getString(R.string.reward_err_not_registered);
                return getString(R.string.reward_err_denied);
            case 404: return getString(R.string.reward_err_no_reward);
            case 429: return getString(R.string.reward_err_cooldown);
            default:
                if ("extjwt_failed".equals(reason)) return getString(R.string.reward_err_extjwt);
                if ("auth_token_failed".equals(reason)) return getString(R.string.reward_err_auth);
                return getString(R.string.reward_err_generic);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Open dialogs are dismissed when the fragment stops; dismissing the reward dialog also
        // fires its dismiss listener, which removes the reward callback.
        if(exitDialog != null)
            exitDialog.dismiss();
        if(channelPickerDialog != null)
            channelPickerDialog.dismiss();
        if(rewardDialog != null)
            rewardDialog.dismiss();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Rilascia il dialog del premio
        if (rewardDialog != null) {
            // Dismissed and released here as well, since onStop may not have run or the dialog may
            // have been reopened.
            rewardDialog.dismiss();
            rewardDialog = null;
        }
        if (rewardManager != null) {
            // The callback is removed before the cached manager is dropped, so RewardManager no
            // longer reaches this fragment's views.
            rewardManager.setCallback(null);
            rewardManager = null;
        }
        // Rilascia gli adapter
        outputAdapter = null;
        // Nulling both adapters makes the next onCreateView build new ones for the new view.
        suggestionAdapter = null;
    }

}
