/*
 * Hashes a string's UTF-8 bytes with SHA-1 into 40 lowercase hex characters, or returns null after
 * printing the stack trace.
 */
package net.ralbero.mchat.util;

import java.security.MessageDigest;

public class AeSimpleSHA1 {
    public static String sha1(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(text.getBytes("UTF-8"));
            byte[] digest = md.digest();

            StringBuilder hex = new StringBuilder();
            for (byte aDigest : digest) {
                // Adding 0x100 forces three hex digits and substring(1) drops the leading 1: byte
                // 0x0a gives 266, "10a", then "0a".
                hex.append(Integer.toString((aDigest & 0xff) + 0x100, 16).substring(1));
            }

            return hex.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
