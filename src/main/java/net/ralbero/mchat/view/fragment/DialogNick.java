/*
 * Builds a dialog that asks for a new nick and publishes the entry on the default EventBus as a
 * BusNickEditorChangeEvent when OK is pressed, while Cancel just closes it. Whatever subscribes to
 * that event acts on the nick.
 */
package net.ralbero.mchat.view.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import net.ralbero.mchat.R;
import net.ralbero.mchat.irc.events.BusNickEditorChangeEvent;

import org.greenrobot.eventbus.EventBus;

public class DialogNick extends DialogFragment {
    @Override
    public Dialog onCreateDialog (Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity());
        // Inflated with no parent, because the AlertDialog supplies its own container for the
        // custom view.
        builder.setView((getActivity().getLayoutInflater().inflate(R.layout.dialog_newnick,null)))
                .setPositiveButton(getActivity().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Looked up at click time through the shown dialog, since the inflated
                        // view is not kept in a field.
                        EditText editText = getDialog().findViewById(R.id.new_nick);
                        EventBus.getDefault().post(new BusNickEditorChangeEvent(editText.getText().toString()));
                    }
                })
                .setNegativeButton(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int id) {
                        getDialog().cancel();
                    }
                });

        return builder.create();
    }
}
