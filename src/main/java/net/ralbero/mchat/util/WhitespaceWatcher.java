/*
 * Removes a space typed just before a final punctuation mark in ordinary messages, leaving slash
 * commands alone.
 */
package net.ralbero.mchat.util;

import android.text.Editable;
import android.text.TextWatcher;

public class WhitespaceWatcher implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Nothing to do
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Nothing to do
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s.length() < 2) {
            return;
        }
        if (s.charAt(0) == '/') {
            return;
        }
        // Only the last two characters are checked: hi ! becomes hi!. The edit calls this watcher
        // again, and there the check fails.
        if (s.charAt(s.length() - 2) == ' ') {
            String substring = String.valueOf(s.charAt(s.length() - 1));
            if (",;?!.".contains(substring)) {
                s.replace(s.length() - 2, s.length(), substring);
            }
        }
    }
}
