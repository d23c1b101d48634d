package net.ralbero.mchat.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class Installation {
    private static String cachedInstallationId;

    // Eindeutige ID für die Installation lesen oder beim ersten Aufruf erzeugen
    public synchronized static String getInstallationId(Context context) {
        // The ID is read from disk once per process, and later calls return the cached string. The
        // method is synchronized, so two first calls cannot both create the file.
        if (cachedInstallationId == null) {
            File installation = new File(context.getFilesDir(), "INSTALLATION");

            try {
                // The file is created only when it is missing. An existing file is never
                // rewritten, so the ID stays stable across launches.
                if (!installation.exists()) {
                    createInstallationFile(installation);
                }
                cachedInstallationId = readFile(installation);
            } catch (Exception e) {
                // Any IO failure is rethrown unchecked, so callers never see a null ID from this
                // path.
                throw new RuntimeException(e);
            }
        }
        return cachedInstallationId;
    }


    /**
     * This returns the lowercase hex MD5 of the string, always 32 characters. It returns an empty
     * string only if MD5 is unavailable.
     */
    public final static synchronized String md5(final String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();

            for(final byte md : messageDigest) {
                // Masking with 0xFF stops negative bytes from sign-extending. For example, byte -1
                // gives "ff", not "ffffffff".
                String h = Integer.toHexString(0xFF & md);
                while(h.length() < 2) h = "0" + h;
                hexString.append(h);
            }

            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    // Lies die Installationsdatei und gib ihren Inhalt zurück
    private static String readFile(File file) throws IOException {
        RandomAccessFile f = new RandomAccessFile(file, "r");
        // The whole file is read into one array sized from its length. The file only ever holds a
        // 36-character UUID string.
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    // Erzeuge ein neues Installationsdokument mit einer UUID
    private static void createInstallationFile(File installation) throws IOException {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(installation);
            String id = UUID.randomUUID().toString();
            // getBytes and the later new String use the platform charset. A UUID is plain ASCII,
            // so the round trip gives back the same text.
            out.write(id.getBytes());
        } catch (IOException e) {
            // A failed write leaves no file behind, so no empty ID is read and a later call
            // creates the file again.
            installation.delete();
            throw e;
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }
}
