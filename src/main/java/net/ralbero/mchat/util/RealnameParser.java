/*
 * Encodes and decodes a realname prefix made of a gender letter, a two-digit age and a two-letter
 * province followed by an underscore, where U or UU means unknown, and maps a gender to a color.
 * parse and build share this layout, and parse turns unknown parts into null.
 */
package net.ralbero.mchat.util;

import android.content.Context;

import androidx.core.content.ContextCompat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ralbero.mchat.R;

public class RealnameParser {

    private static final Pattern REALNAME_PATTERN =
            Pattern.compile("^([MFNU])(\\d{2}|UU)([A-Z]{2}|UU)_");

    public static class ParsedRealname {
        public final Character gender; // 'M', 'F', 'N' oder null
        public final Integer age;
        public final String province;

        ParsedRealname(Character gender, Integer age, String province) {
            this.gender = gender;
            this.age = age;
            this.province = province;
        }
    }

    public static ParsedRealname parse(String realname) {
        if (realname == null) {
            return null;
        }

        Matcher matcher = REALNAME_PATTERN.matcher(realname);
        // The ^ anchor means the prefix must start the string; no match returns null, as null
        // input does.
        if (!matcher.find()) {
            return null;
        }

        // Parse gender (1 Zeichen)
        String g = matcher.group(1);
        Character gender = "U".equals(g) ? null : g.charAt(0);

        // Parse age (2 Ziffern oder UU)
        Integer age = "UU".equals(matcher.group(2)) ? null : Integer.parseInt(matcher.group(2));

        // Parse province (2 Großbuchstaben oder UU)
        String province = "UU".equals(matcher.group(3)) ? null : matcher.group(3);

        return new ParsedRealname(gender, age, province);
    }

    public static int getGenderColor(Context context, Character gender) {
        if (gender == null) {
            // 0 is returned for null, 'U' and any other letter, and as a color int 0 is fully
            // transparent.
            return 0;
        }
        switch (gender) {
            case 'M':
                return ContextCompat.getColor(context, R.color.my_blue);
            case 'F':
                return ContextCompat.getColor(context, R.color.my_pink);
            case 'N':
                return ContextCompat.getColor(context, R.color.my_gray);
            default:
            case 'U':
                return 0;
        }
    }

    public static String build(String gender, String age, String province, String name) {
        String g = (gender == null || gender.isEmpty()) ? "U" : gender;
        // Only the length is checked, e.g. age "7" becomes "UU" while "07" is kept; the gender is
        // not checked at all.
        String a = (age == null || age.length() != 2 || age.equals("UU")) ? "UU" : age;
        String p = (province == null || province.length() != 2 || province.equals("UU")) ? "UU" : province;
        String n = name; // Falls name null ist, muss es im Aufrufer behandelt werden
        // A null name yields a string ending in "_null" through concatenation.
        return g + a + p + "_" + n;
    }

}
