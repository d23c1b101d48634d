/*
 * Looks up the other nicknames recorded for an ident and hostname, plus a score out of 10. check
 * runs a blocking chain on one shared OkHttpClient: it gets an EXTJWT through the IRC Client and
 * confirms with the verify endpoint that it maps to an account. It then trades the JWT for a
 * bearer token and POSTs ident and hostname to get-fakes and then to get-score. Exceptions are
 * caught and turned into error Results with user-facing messages. It must be called off the
 * Android main thread.
 */
package net.ralbero.mchat.util;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import net.ralbero.mchat.irc.Client;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class AntiFake {
    private static final String logTag = AntiFake.class.getName();

    /**
     * When ok is true, errorMessage is null and aliases and score are set; when false, only
     * errorMessage is set.
     */
    public static class Result {
        public final boolean ok;
        public final String  errorMessage;
        public final Set<String> aliases;
        public final String score;

        private Result(boolean ok, String errorMessage, Set<String> aliases, String score) {
            this.ok           = ok;
            this.errorMessage = errorMessage;
            this.aliases      = aliases;
            this.score        = score;
        }

        static Result error(String msg) {
            return new Result(false, msg, null, null);
        }

        static Result success(Set<String> aliases, String score) {
            return new Result(true, null, aliases, score);
        }
    }

    /**
     * Shared by every request here, so all calls reuse one connection pool and these timeouts.
     */
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();

    /**
     * Steps run in order because each needs the one before; the verified nick only gates the flow
     * and is not sent on, while the bearer token from step 3 authorizes both portal calls.
     */
    public static Result check(String ident, String hostname) {
        try {
            // --- 1. Ottieni EXTJWT dal server ---
            String jwt = fetchExtJwt();
            if (jwt == null) {
                return Result.error("EXTJWT non disponibile. Sei connesso?");
            }

            // --- 2. Verifica JWT — ottieni il nickname registrato ---
            String registeredNick = verifyJwt(jwt);
            if (registeredNick == null) {
                return Result.error("Il tuo nickname non è registrato, oppure non ti sei ancora identificato. Per usare l'Anti-Fake, assicurati di registrarti o di identificarti con il tuo nickname registrato!");
            }

            // --- 3. Ottieni auth_token dal JWT ---
            String authToken = fetchAuthToken(jwt);
            if (authToken == null) {
                return Result.error("Si è verificato un errore durante la generazione del token. Contatta lo staff.");
            }

            // --- 4. Chiama get-fakes con Bearer token ---
            JSONObject requestBody = new JSONObject();
            requestBody.put("ident",    ident);
            requestBody.put("hostname", hostname);

            Request request = new Request.Builder()
                    .url("https://portal.webhost.example/api/get-fakes")
                    .post(RequestBody.create(
                            MediaType.parse("application/json"),
                            requestBody.toString()))
                    .addHeader("Authorization", "Bearer " + authToken)
                    .addHeader("allowed",       "yes")
                    .build();

            try (Response response = httpClient.newCall(request).execute()) {
                if (response.body() == null) {
                    return Result.error("Errore di comunicazione con il server.");
                }

                String body = response.body().string();
                JSONObject result = new JSONObject(body);

                // VIP restriction check
                String errorStr = result.optString("error", "");
                // An error of exactly "Unauthorized" gets the premium-subscription message; any
                // other non-empty error is shown after the prefix "Errore: ".
                if ("Unauthorized".equals(errorStr)) {
                    return Result.error("L'Anti-Fake ti consente di conoscere gli altri nick utilizzati in precedenza da questo utente. Per utilizzare l'Anti-Fake devi essere utente premium: acquista un abbonamento su https://portal.webhost.example/subscribe");
                }
                if (!errorStr.isEmpty()) {
                    return Result.error("Errore: " + errorStr);
                }

                // Parse aliases
                JSONArray arr = result.optJSONArray("aliases");
                // A HashSet, so a nick listed twice appears once and server order is lost; a
                // missing "aliases" array gives an empty set, and an entry without "nick" throws
                // into the generic error below.
                Set<String> aliasSet = new HashSet<>();
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        aliasSet.add(arr.getJSONObject(i).getString("nick"));
                    }
                }

                // --- 5. Chiama get-score ---
                String scoreStr = "?/10";
                JSONObject scoreBody = new JSONObject();
                scoreBody.put("ident",    ident);
                scoreBody.put("hostname", hostname);

                Request scoreRequest = new Request.Builder()
                        .url("https://portal.webhost.example/api/get-score")
                        .post(RequestBody.create(
                                MediaType.parse("application/json"),
                                scoreBody.toString()))
                        .addHeader("Authorization", "Bearer " + authToken)
                        .addHeader("allowed",       "yes")
                        .build();

                // A network failure here is not caught locally, so it reaches the outer catch and
                // returns the generic error instead of the aliases already parsed.
                try (Response scoreResponse = httpClient.newCall(scoreRequest).execute()) {
                    if (scoreResponse.body() != null) {
                        JSONObject scoreResult = new JSONObject(scoreResponse.body().string());
                        if (!scoreResult.has("error")) {
                            scoreStr = scoreResult.optString("score", "?") + "/10";
                        }
                    }
                }

                return Result.success(aliasSet, scoreStr);
            }

        } catch (AccessToken.NotRegisteredException e) {
            return Result.error("Devi essere registrato per usare l'Anti-Fake. Registrati su https://portal.webhost.example/register");
        } catch (Exception e) {
            Log.e(logTag, "AntiFake error: " + e.getMessage(), e);
            return Result.error("Si è verificato un errore. Contatta lo staff per ulteriori informazioni.");
        }
    }

    /**
     * Returns "token" only when "status" is exactly "OK"; a missing body, another status, a
     * missing token or any exception gives null.
     */
    private static String fetchAuthToken(String jwt) {
        try {
            String url = "https://portal.webhost.example/api/get-auth-token?jwt=" + jwt;
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();

            try (Response response = httpClient.newCall(request).execute()) {
                if (response.body() == null) return null;
                String body = response.body().string();
                JSONObject json = new JSONObject(body);
                if (!"OK".equals(json.optString("status", ""))) return null;
                return json.optString("token", null);
            }
        } catch (Exception e) {
            Log.e(logTag, "Get auth token error: " + e.getMessage());
            return null;
        }
    }

    // -------------------------------------------------------------------------
    // EXTJWT
    // -------------------------------------------------------------------------

    private static void setResult(AtomicReference<String> ref, CountDownLatch latch, String jwt) {
        ref.set(jwt);
        latch.countDown();
    }

    /**
     * Same register, send and await sequence as AccessToken's, without logging; a send failure,
     * timeout, interruption or null reply all give null, which check reports as EXTJWT
     * unavailable.
     */
    private static String fetchExtJwt() {
        AtomicReference<String> ref   = new AtomicReference<>();
        CountDownLatch          latch = new CountDownLatch(1);

        AccessToken.ExtJwtCallback callback = jwt -> setResult(ref, latch, jwt);

        Client.getInstance().addCallback(callback);
        try {
            Client.getInstance().sendRaw("EXTJWT * myway");
        } catch (Exception e) {
            Client.getInstance().removeCallback(callback);
            return null;
        }

        try {
            boolean received = latch.await(10, TimeUnit.SECONDS);
            Client.getInstance().removeCallback(callback);
            if (!received) return null;
        } catch (InterruptedException e) {
            Client.getInstance().removeCallback(callback);
            return null;
        }

        return ref.get();
    }

    // -------------------------------------------------------------------------
    // JWT verify
    // -------------------------------------------------------------------------

    private static String verifyJwt(String jwt) {
        try {
            String url = "https://tokencheck.example/verify/?t=" + jwt;
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();

            try (Response response = httpClient.newCall(request).execute()) {
                if (response.body() == null) return null;
                String body = response.body().string().trim();
                // The rejection reply is plain text, so it is matched after trimming and before
                // JSON parsing, which would otherwise throw.
                if (body.equals("invalid or expired token")) return null;
                JSONObject json = new JSONObject(body);
                String account = json.optString("account", "");
                return (account == null || account.isEmpty()) ? null : account;
            }
        } catch (Exception e) {
            Log.e(logTag, "JWT verify error: " + e.getMessage());
            return null;
        }
    }
}
