/*
 * Returns the nickname with every [, ], {, }, -, `, ^, | and \ removed.
 */
package net.ralbero.mchat.util;

import java.util.regex.Pattern;

public class Nickname {
    public static String sanitize(String nick) {
        return nick.replaceAll("["+Pattern.quote("[]{}-`^|\\")+"]","");
    }
}
