/*
 * Formats an epoch-millisecond timestamp as 24-hour "HH:mm" in the default locale and time zone,
 * or returns null if formatting fails.
 */
package net.ralbero.mchat.util;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateUtil {
    private static final String logTag = "DateUtil";

    public static String formatTime(long timestamp) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        String formattedTime = null;
        try {
            // Example: 3,600,000 gives "01:00" when the default zone is UTC.
            formattedTime = simpleDateFormat.format(timestamp);
        } catch (IllegalArgumentException e) {
            Log.e(logTag, e.getMessage());
        }
        return formattedTime;
    }
}
