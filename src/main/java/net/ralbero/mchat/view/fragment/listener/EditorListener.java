package net.ralbero.mchat.view.fragment.listener;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import net.ralbero.mchat.irc.Client;
import net.ralbero.mchat.irc.events.BusEditorActionEvent;
import net.ralbero.mchat.irc.message.Message;

import org.greenrobot.eventbus.EventBus;

/**
 * The text field's send action: posts the typed text for the conversation "title" as its page's
 * send button does, then clears the field.
 */
public class EditorListener implements TextView.OnEditorActionListener {
    private final String title;
    private final Message.TYPE_MESSAGE type;

    public EditorListener(String title, Message.TYPE_MESSAGE type) {
        this.title = title;
        this.type = type;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // The keyboard's send action, or Enter from a hardware keyboard.
        if (actionId != EditorInfo.IME_ACTION_SEND
                && (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER || event.getAction() != KeyEvent.ACTION_DOWN))
            return false;
        // As the send button: nothing is sent, and the text is kept, while disconnected or empty.
        if (!Client.getInstance().isConnected()) return true;
        if (textView.getText().toString().isEmpty()) return true;

        EventBus.getDefault().post(new BusEditorActionEvent(new Message(textView.getText().toString(),
                Client.getInstance().getCurrentNick(), Client.getInstance().getCurrentNick(), System.currentTimeMillis(),
                type), title));

        textView.setText("");
        return true;
    }
}
