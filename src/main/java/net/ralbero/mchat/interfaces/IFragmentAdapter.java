/*
 * Contract for message list adapters: clear them, signal data changes, report a title.
 */
package net.ralbero.mchat.interfaces;

import android.widget.ArrayAdapter;

import net.ralbero.mchat.irc.message.Message;

public interface IFragmentAdapter<T extends ArrayAdapter<Message>> {

    public void clear();
    public void notifyDataChanged();
    public String getTitle();

}
