/*
 * Gets a bridge access token in two blocking steps and caches it for 55 minutes. On a cache miss,
 * fetchExtJwt asks the IRC Client for an EXTJWT and waits for the reply. exchangeJwt then POSTs
 * that JWT as {"jwt": ...} to the bridge URL plus "auth". Both steps block on latch waits or
 * network calls, so getAccessToken must run off the Android main thread. Failures come back as
 * null, except a not-registered reply, which escapes as NotRegisteredException.
 */
package net.ralbero.mchat.util;

import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import net.ralbero.mchat.PreferenceArchive;
import net.ralbero.mchat.irc.Client;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class AccessToken {
    private static final String logTag = AccessToken.class.getName();

    /**
     * Volatile so a token written on one thread is seen by later callers on another; the cache
     * counts only while cachedToken is set and the clock is below tokenExpiry.
     */
    private volatile String cachedToken;
    private volatile long tokenExpiry;

    public interface ExtJwtCallback {
        void onResult(String extJwt);
    }

    /**
     * Unchecked, so it passes out of getAccessToken with no throws clause; a caller that wants a
     * separate not-registered path must catch it.
     */
    public static class NotRegisteredException extends RuntimeException {
        public NotRegisteredException() {
            super("User not registered");
        }
    }

    private String exchangeJwt(String extJwt) {
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("jwt", extJwt);

            RequestBody body = RequestBody.create(MediaType.parse("application/json"), requestBody.toString());
            Request request = new Request.Builder()
                    .url(PreferenceArchive.getInstance().getBridgeUrl() + "auth")
                    .post(body)
                    .build();

            Log.d(logTag, "Auth request URL: " + request.url());

            try (Response response = httpClient.newCall(request).execute()) {
                if (response.body() != null) {
                    String responseBody = response.body().string();
                    Log.d(logTag, "Auth response code: " + response.code());
                    JSONObject result = new JSONObject(responseBody);
                    // A token is returned only when "success" is true and "accessToken" is
                    // present; success without a token falls through to the checks below.
                    if (result.optBoolean("success", false)) {
                        String accessToken = result.optString("accessToken", null);
                        if (accessToken != null) {
                            return accessToken;
                        }
                    }
                    String error = result.optString("error", "");
                    // Example: {"success":false,"error":"Invalid token"} with status 400 still
                    // throws, as does any 401 whatever its error text.
                    if (response.code() == 401 || error.contains("account") || error.contains("register") || error.contains("Register") || error.contains("Invalid token")) {
                        Log.e(logTag, "Not registered: " + error);
                        throw new NotRegisteredException();
                    }
                    Log.e(logTag, "Auth error: " + error);
                    return null;
                }
            }
        } catch (NotRegisteredException e) {
            throw e;
        } catch (Exception e) {
            Log.e(logTag, "Error exchanging JWT: " + e.getMessage());
        }
        return null;
    }

    private static void setResult(AtomicReference<String> ref, CountDownLatch latch, String jwt) {
        ref.set(jwt);
        latch.countDown();
    }

    private String fetchExtJwt() {
        AtomicReference<String> ref = new AtomicReference<>();
        CountDownLatch latch = new CountDownLatch(1);

        ExtJwtCallback callback = (String jwt) -> setResult(ref, latch, jwt);

        // The callback is registered before the command is sent, so a quick reply is not missed;
        // every exit path below removes it again.
        Client.getInstance().addCallback(callback);
        try {
            Client.getInstance().sendRaw("EXTJWT * myway");
        } catch (Exception e) {
            Client.getInstance().removeCallback(callback);
            Log.e(logTag, "Error sending EXTJWT: " + e.getMessage());
            return null;
        }

        try {
            // Blocks at most 10 seconds; false means no reply arrived in time.
            boolean received = latch.await(10, TimeUnit.SECONDS);
            Client.getInstance().removeCallback(callback);
            if (!received) {
                Log.e(logTag, "Timeout waiting for EXTJWT response");
                return null;
            }
        } catch (InterruptedException e) {
            Client.getInstance().removeCallback(callback);
            Log.e(logTag, "Interrupted waiting for EXTJWT: " + e.getMessage());
            return null;
        }

        String extJwt = ref.get();
        if (extJwt == null) {
            Log.e(logTag, "Server does not support EXTJWT");
            return null;
        }
        return extJwt;
    }

    public String getAccessToken() {
        // Example: a token stored at time T is reused until T + 3,300,000 ms (55 × 60 × 1000),
        // after which both steps run again.
        if (cachedToken != null && System.currentTimeMillis() < tokenExpiry) {
            return cachedToken;
        }

        String extJwt = fetchExtJwt();
        if (extJwt == null) {
            Log.e(logTag, "Failed to retrieve EXTJWT from server");
            return null;
        }

        String accessToken = exchangeJwt(extJwt);
        // Only a successful exchange updates the cache; on null the earlier token and expiry stay
        // as they were.
        if (accessToken != null) {
            cachedToken = accessToken;
            tokenExpiry = System.currentTimeMillis() + (55 * 60 * 1000);
        }

        return accessToken;
    }
}
