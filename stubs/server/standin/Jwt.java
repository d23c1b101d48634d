/*
 * Stand-in for the network's EXTJWT signer: HS256 tokens naming the connection's nick and NickServ
 * account (null when not identified), checked by the HTTPS stand-in's token exchanges.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Jwt {
    private static final byte[] KEY = "stand-in network signing key".getBytes(StandardCharsets.UTF_8);

    public static String sign(String nick, String account) {
        String payload = "{\"sub\":\"" + nick + "\",\"account\":" + (account == null ? "null" : "\"" + account + "\"")
                + ",\"iat\":" + System.currentTimeMillis() / 1000 + "}";
        String body = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64(payload.getBytes(StandardCharsets.UTF_8));
        return body + "." + b64(hmac(body));
    }

    /** The token's account when its signature checks and it names one, else null. */
    public static String account(String token) {
        String payload = payload(token);
        Matcher m = Pattern.compile("\"account\":\"([^\"]*)\"").matcher(payload == null ? "" : payload);
        return m.find() ? m.group(1) : null;
    }

    /** The token's nick when its signature checks, else null. */
    public static String nick(String token) {
        String payload = payload(token);
        Matcher m = Pattern.compile("\"sub\":\"([^\"]*)\"").matcher(payload == null ? "" : payload);
        return m.find() ? m.group(1) : null;
    }

    static String payload(String token) {
        String[] p = token == null ? new String[0] : token.split("\\.");
        if (p.length != 3 || !b64(hmac(p[0] + "." + p[1])).equals(p[2])) return null;
        return new String(Base64.getUrlDecoder().decode(p[1]), StandardCharsets.UTF_8);
    }

    static String b64(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static byte[] hmac(String s) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            return mac.doFinal(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
