/*
 * Splits text at spaces so a MultiAutoCompleteTextView completes only the word under the cursor
 * and separates finished completions with a space.
 */
package net.ralbero.mchat.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

public class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {

    @Override
    public int findTokenEnd(CharSequence text, int cursor) {
        // The token ends at the first space at or after the cursor, or at the end of the text.
        int i = cursor;
        int len = text.length();
        while (i < len) {
            if (text.charAt(i) == ' ') {
                return i;
            }
            i++;
        }
        return len;
    }

    @Override
    public int findTokenStart(CharSequence text, int cursor) {
        // Walks back to just after the previous space, then skips forward over spaces. In hello
        // wor with the cursor at 9, it returns 6.
        int i = cursor;

        while (i > 0 && text.charAt(i - 1) != ' ') {
            i--;
        }
        while (i < cursor && text.charAt(i) == ' ') {
            i++;
        }
        return i;
    }

    @Override
    public CharSequence terminateToken(CharSequence text) {
        int i = text.length();

        while (i > 0 && text.charAt(i - 1) == ' ') {
            i--;
        }
        if (i > 0 && text.charAt(i - 1) == ' ') {
            return text;
        }

        // A space is appended, and for styled text the spans are copied onto the new string so
        // they survive.
        if (text instanceof Spanned) {
            SpannableString sp = new SpannableString(text + " ");
            TextUtils.copySpansFrom((Spanned) text, 0, text.length(),
                    Object.class, sp, 0);
            return sp;
        } else {
            return text + " ";
        }
    }
}
