/*
 * Keeps a short-lived dashboard auth token in a process-wide singleton and hands it out through
 * callbacks on the Android main thread. requestToken answers from the cache for four minutes.
 * Otherwise a new background thread asks the IRC Client for an EXTJWT, exchanges it at the
 * get-auth-token endpoint and caches the result. Every outcome is posted to the main looper, so
 * callbacks may touch views. clear makes the next request authenticate again.
 */
package net.ralbero.mchat.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import net.ralbero.mchat.irc.Client;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class DashboardAuthManager {
    private static final String logTag = DashboardAuthManager.class.getName();
    /**
     * Created lazily under the class lock in getInstance, so concurrent first calls share one
     * instance.
     */
    private static DashboardAuthManager instance;

    /**
     * Volatile because the background thread writes them and the main thread reads them.
     */
    private volatile String authToken;
    private volatile long   tokenExpiry; // timestamp in ms

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface AuthCallback {
        void onSuccess(String token);
        void onError(String error);
    }

    private DashboardAuthManager() {}

    public static synchronized DashboardAuthManager getInstance() {
        if (instance == null) instance = new DashboardAuthManager();
        return instance;
    }

    public void clear() {
        authToken   = null;
        tokenExpiry = 0;
    }

    /** Ottieni token — da cache se ancora valido, altrimenti rinegozia senza mostrare nulla all'utente */
    public void requestToken(AuthCallback callback) {
        // Example: a token cached at T is served until T + 240,000 ms; each miss starts its own
        // thread, so two quick misses run two authentications.
        if (authToken != null && System.currentTimeMillis() < tokenExpiry) {
            mainHandler.post(() -> notifyCached(callback));
            return;
        }
        new Thread(() -> authenticate(callback)).start();
    }

    private void authenticate(AuthCallback callback) {
        try {
            String jwt = fetchExtJwt();
            if (jwt == null) {
                mainHandler.post(() -> notifyExtJwtFailed(callback));
                return;
            }

            String token = exchangeJwt(jwt);
            if (token == null) {
                mainHandler.post(() -> notifyAuthTokenFailed(callback));
                return;
            }

            authToken   = token;
            tokenExpiry = System.currentTimeMillis() + 240000L;

            mainHandler.post(() -> notifySuccess(callback, token));

        } catch (Exception e) {
            Log.e(logTag, "Auth error", e);
            mainHandler.post(() -> notifyError(callback, e));
        }
    }

    /**
     * Reads authToken when the posted task runs, not when the cache was checked, so a clear() in
     * between delivers null to onSuccess.
     */
    private void notifyCached(AuthCallback callback)            { callback.onSuccess(authToken); }
    private static void notifySuccess(AuthCallback cb, String t)       { cb.onSuccess(t); }
    /**
     * onError receives "extjwt_failed" when no JWT arrived and "auth_token_failed" when the
     * exchange gave null; otherwise it gets the exception's message, which may be null.
     */
    private static void notifyExtJwtFailed(AuthCallback cb)            { cb.onError("extjwt_failed"); }
    private static void notifyAuthTokenFailed(AuthCallback cb)         { cb.onError("auth_token_failed"); }
    private static void notifyError(AuthCallback cb, Exception e)      { cb.onError(e.getMessage()); }

    private String fetchExtJwt() {
        AtomicReference<String> ref   = new AtomicReference<>();
        CountDownLatch          latch = new CountDownLatch(1);

        // Stores the reply before releasing the latch, so the value is visible once await returns
        // true.
        AccessToken.ExtJwtCallback callback = jwt -> { ref.set(jwt); latch.countDown(); };

        Client.getInstance().addCallback(callback);
        try {
            Client.getInstance().sendRaw("EXTJWT * myway");
        } catch (Exception e) {
            Client.getInstance().removeCallback(callback);
            Log.e(logTag, "Error sending EXTJWT: " + e.getMessage());
            return null;
        }

        try {
            // Blocks only the background thread, for at most 10 seconds.
            boolean received = latch.await(10, TimeUnit.SECONDS);
            Client.getInstance().removeCallback(callback);
            if (!received) { Log.e(logTag, "Timeout waiting for EXTJWT response"); return null; }
        } catch (InterruptedException e) {
            Client.getInstance().removeCallback(callback);
            Log.e(logTag, "Interrupted waiting for EXTJWT: " + e.getMessage());
            return null;
        }

        return ref.get();
    }

    private String exchangeJwt(String jwt) {
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
        try {
            String url = "https://portal.webhost.example/api/get-auth-token?jwt=" + jwt;
            Request request = new Request.Builder().url(url).get().build();

            try (Response response = httpClient.newCall(request).execute()) {
                if (response.body() == null) return null;
                String body = response.body().string();
                JSONObject json = new JSONObject(body);
                // A token is returned only when "status" is "OK" and "token" is present; anything
                // else ends in null.
                if ("OK".equals(json.optString("status")) && json.has("token"))
                    return json.getString("token");
            }
        } catch (Exception e) {
            Log.e(logTag, "Error exchanging JWT for auth token", e);
        }
        return null;
    }
}
