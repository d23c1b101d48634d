/*
 * Builds the app name as a two-colored title and sets it on the action bar when one is given: the
 * first character gets the exclamation-mark color and the next four get white.
 */
package net.ralbero.mchat.util;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import androidx.appcompat.app.ActionBar;

import net.ralbero.mchat.R;

public class ActionBarUtils {
    public static void styleTitle(ActionBar actionBar, Context context) {
        SpannableStringBuilder title = new SpannableStringBuilder(context.getString(R.string.app_name));
        ForegroundColorSpan blueExclamationMark = new ForegroundColorSpan(Color.parseColor(context.getString(R.color.app_name_exclamation_mark)));
        ForegroundColorSpan whiteMChat = new ForegroundColorSpan(Color.parseColor(context.getString(R.color.white)));
        // Span ends are exclusive, so 0..1 covers one character and 1..5 the next four; an app
        // name shorter than five characters makes setSpan throw.
        title.setSpan(blueExclamationMark, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        title.setSpan(whiteMChat, 1, 5, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }
}
