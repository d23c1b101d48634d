/*
 * Tracks and claims a periodic reward. A claim runs on a background thread that gets a token over
 * the IRC connection, trades it for a bearer token with a web service, then posts the claim.
 * Availability comes from two stored values, the last claim time and the server's next reset time,
 * with fixed four-hour UTC windows as the fallback. Every outcome goes to one registered
 * RewardCallback on the main thread, and each error is preceded by a fresh status report. One
 * shared instance is reached through getInstance.
 */
package net.ralbero.mchat.util;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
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

public class RewardManager {
    private static final String TAG = RewardManager.class.getName();
    private static final String ACTION_EXTJWT = "myway";

    /**
     * Wall-clock ms of the last successful claim, compared with the current window start to decide
     * whether this window is already used.
     */
    private static final String KEY_LAST_CLAIM_TIME = "reward_last_claim_time";
    /**
     * Reset time from the last successful claim reply, or 0 when that reply had none. A positive
     * value overrides the window arithmetic in getNextResetTime.
     */
    private static final String KEY_NEXT_RESET_LONG = "reward_next_reset_long";

    private static RewardManager instance;

    private final SharedPreferences prefs;
    private final Handler handler;
    /**
     * Blocks overlapping claim runs. It is set on the calling thread and cleared by the worker
     * when runClaim ends, whatever the outcome.
     */
    private boolean claiming = false;

    /**
     * Only one listener is kept, so a later setCallback replaces it. While it is null, every
     * notification is skipped.
     */
    private RewardCallback callback;

    public interface RewardCallback {
        void onStatusChanged(boolean available, long resetAt, Integer points); // points is null when nothing was awarded
        void onPointsAwarded(int amount, boolean isPremium);
        void onError(int httpCode, String message);
    }

    private RewardManager() {
        prefs = PreferenceArchive.getInstance().getDefaultPreferences();
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Creates the single instance lazily; synchronized so two threads calling at first use cannot
     * both construct one.
     */
    public static synchronized RewardManager getInstance() {
        if (instance == null) {
            instance = new RewardManager();
        }
        return instance;
    }

    public void setCallback(RewardCallback callback) {
        this.callback = callback;
    }

    public void refreshStatus() {
        // Posting rather than calling makes the callback run on the main thread even when
        // refreshStatus is called from elsewhere.
        handler.post(this::notifyStatus);
    }


    /**
     * With no claim since the current window began, the reward is available even if a stored reset
     * lies ahead. Otherwise it becomes available once the clock reaches getNextResetTime.
     */
    public boolean isRewardAvailable() {
        if (!hasClaimedThisWindow()) return true;
        return System.currentTimeMillis() >= getNextResetTime();
    }

    /**
     * A positive stored server reset wins. Otherwise, at 13:27 UTC the window starts at 12:00: a
     * claim at or after 12:00 gives 16:00, and an older or absent claim gives 12:00, which is
     * already past.
     */
    public long getNextResetTime() {
        long nextReset = prefs.getLong(KEY_NEXT_RESET_LONG, 0);
        if (nextReset > 0) return nextReset;
        long windowStart = getWindowStart();
        // Claimed in the current 4-hour window: the next one starts 4 hours later
        return prefs.getLong(KEY_LAST_CLAIM_TIME, 0) >= windowStart
                ? windowStart + (4L * 60 * 60 * 1000)
                : windowStart;
    }

    /**
     * Returns at once in every case. A run already in flight is ignored, and a missing nick is
     * reported as error 403 with no network work. Otherwise the flag is set before the worker
     * starts, so a second tap is rejected.
     */
    public void claim() {
        if (claiming) return;
        if (!hasRegisteredAccount()) {
            notifyError(403, "not_registered");
            return;
        }

        claiming = true;
        new Thread(this::runClaim).start();
    }

    /**
     * The three steps are strictly ordered because each needs the previous step's token. The first
     * failure posts its own error and stops the run, and any exception becomes connection_error.
     */
    private void runClaim() {
        try {
            String extJwt = requestExtJwt();
            if (extJwt == null) {
                handler.post(this::notifyExtJwtFailed);
                return;
            }

            String authToken = fetchAuthToken(extJwt);
            if (authToken == null) {
                handler.post(this::notifyAuthTokenFailed);
                return;
            }

            ClaimResult result = claimReward(authToken);
            if (result.success) {
                handler.post(() -> onClaimSuccess(result));
            } else {
                handler.post(() -> onClaimFailure(result));
            }

        } catch (Exception e) {
            Log.e(TAG, "Error claiming reward", e);
            handler.post(this::notifyConnectionError);
        } finally {
            claiming = false;
        }
    }

    /**
     * Registers the listener before sending EXTJWT so a fast reply cannot be missed, then blocks
     * for up to 10 seconds on the latch. The listener is removed on every exit path. The result is
     * null on send failure, timeout or interrupt; otherwise it is whatever value the listener
     * received.
     */
    private String requestExtJwt() {
        AtomicReference<String> jwtRef = new AtomicReference<>();
        CountDownLatch latch = new CountDownLatch(1);

        AccessToken.ExtJwtCallback callback = extjwt -> {
            jwtRef.set(extjwt);
            latch.countDown();
        };
        Client.getInstance().addCallback(callback);

        try {
            Client.getInstance().sendRaw("EXTJWT * " + ACTION_EXTJWT);
        } catch (Exception e) {
            Client.getInstance().removeCallback(callback);
            Log.e(TAG, "Error sending EXTJWT: " + e.getMessage());
            return null;
        }

        try {
            boolean ok = latch.await(10, TimeUnit.SECONDS);
            Client.getInstance().removeCallback(callback);
            if (!ok) {
                Log.e(TAG, "Timeout waiting for EXTJWT response");
                return null;
            }
        } catch (InterruptedException e) {
            Client.getInstance().removeCallback(callback);
            Log.e(TAG, "Interrupted waiting for EXTJWT: " + e.getMessage());
            return null;
        }

        return jwtRef.get();
    }

    /**
     * Passes the IRC token in the query of a GET. The HTTP code is not examined: only a JSON body
     * with status OK and a token field yields a value. Anything else, including a parse or network
     * exception, gives null.
     */
    private String fetchAuthToken(String jwt) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();

        try {
            Request request = new Request.Builder()
                    .url("https://dashboard.service.example/api/get-auth-token?jwt=" + jwt)
                    .get()
                    .build();
            try (Response response = client.newCall(request).execute()) {
                if (response.body() == null) return null;
                JSONObject json = new JSONObject(response.body().string());
                if (!"OK".equals(json.optString("status")) || !json.has("token")) return null;
                return json.getString("token");
            }

        } catch (Exception e) {
            Log.e(TAG, "Error exchanging JWT for auth token", e);
            return null;
        }
    }

    /**
     * Posts an empty JSON object with the bearer token. Success needs both a 2xx code and success
     * true in the body; points and premium then default to 0 and false when missing.
     */
    private ClaimResult claimReward(String authToken) {
        ClaimResult result = new ClaimResult();
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();

        try {
            RequestBody body = RequestBody.create(
                    MediaType.parse("application/json"), "{}");

            Request request = new Request.Builder()
                    .url("https://dashboard.service.example/api/claim-reward")
                    .post(body)
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + authToken)
                    .header("allowed", "yes")
                    .build();

            try (Response response = client.newCall(request).execute()) {
                // Recorded first so that a server-side rejection carries the real status code
                // through onClaimFailure to onError.
                result.httpCode = response.code();

                if (response.body() == null) {
                    result.success = false;
                    result.message = "empty_response";
                    return result;
                }

                JSONObject json = new JSONObject(response.body().string());

                if (response.isSuccessful() && json.optBoolean("success", false)) {
                    result.success = true;
                    result.pointsAwarded = json.optInt("pointsAwarded", 0);
                    result.premium = json.optBoolean("isPremium", false);
                    if (json.has("nextResetAt")) {
                        result.nextResetAt = parseResetTime(json, "nextResetAt");
                    }
                } else {
                    result.success = false;
                    // Uses the server's message, or unknown_error when the body has none.
                    result.message = json.optString("message", "unknown_error");
                    if (json.has("nextResetAt")) {
                        result.nextResetAt = parseResetTime(json, "nextResetAt");
                    }
                }
            }

        } catch (Exception e) {
            // A body that is not JSON also lands here, so the status code recorded earlier is
            // replaced by 500 and the message is the exception's.
            Log.e(TAG, "Error claiming reward API", e);
            result.success = false;
            result.httpCode = 500;
            result.message = e.getMessage();
        }

        return result;
    }

    // Parses nextResetAt given either as an ISO string or as a timestamp in ms
    private long parseResetTime(JSONObject json, String key) {
        // A numeric value is taken as ms as it stands. A string is tried first with milliseconds
        // and then without, both read as UTC. A missing, empty or unparsable value gives 0, which
        // getNextResetTime treats as unknown.
        Object value = json.opt(key);

        if (value instanceof Number) {
            return json.optLong(key, 0);
        }

        String str = json.optString(key, null);
        if (str == null || str.isEmpty()) return 0;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            return sdf.parse(str).getTime();
        } catch (Exception e) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                return sdf.parse(str).getTime();
            } catch (Exception e2) {
                Log.e(TAG, "Failed to parse nextResetAt: " + str, e2);
                return 0;
            }
        }
    }

    /**
     * Start of the current four-hour UTC block: the hour is rounded down to a multiple of four (23
     * becomes 20, 3 becomes 0) and the smaller fields are zeroed.
     */
    private long getWindowStart() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        cal.set(Calendar.HOUR_OF_DAY, (hour / 4) * 4);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }


    private boolean hasClaimedThisWindow() {
        // With no claim stored, the default 0 is below any window start, so this is false.
        return prefs.getLong(KEY_LAST_CLAIM_TIME, 0) >= getWindowStart();
    }


    private boolean hasRegisteredAccount() {
        // The only check made is that the IRC client has a non-empty current nick.
        String nick = Client.getInstance().getCurrentNick();
        return nick != null && !nick.isEmpty();
    }



    /**
     * Overwrites both keys together, so a 0 reset from the reply clears any older server value and
     * the window fallback applies. apply updates the in-memory values at once, which
     * onClaimSuccess relies on when it reads them back.
     */
    private void saveClaimState(long nextResetAt) {
        prefs.edit()
                .putLong(KEY_LAST_CLAIM_TIME, System.currentTimeMillis())
                .putLong(KEY_NEXT_RESET_LONG, nextResetAt)
                .apply();
    }


    private void notifyStatus() {
        if (callback != null) {
            boolean available = isRewardAvailable();
            long resetAt = getNextResetTime();
            // Plain status reports pass null points, since nothing was awarded.
            callback.onStatusChanged(available, resetAt, null);
        }
    }

    private void onClaimSuccess(ClaimResult result) {
        // Has to run before notifying, because getNextResetTime reads the values just stored.
        saveClaimState(result.nextResetAt);
        if (callback != null) {
            callback.onPointsAwarded(result.pointsAwarded, result.premium);
            // The reward is reported unavailable right away, with the stored reset time or, when
            // the reply gave none, the end of the window.
            callback.onStatusChanged(false, getNextResetTime(), result.pointsAwarded);
        }
    }

    private void onClaimFailure(ClaimResult result) {
        notifyError(result.httpCode, result.message);
    }

    private void notifyExtJwtFailed() {
        notifyError(500, "extjwt_failed");
    }

    private void notifyAuthTokenFailed() {
        notifyError(500, "auth_token_failed");
    }

    private void notifyConnectionError() {
        notifyError(500, "connection_error");
    }

    private void notifyError(int httpCode, String message) {
        if (callback != null) {
            // A status refresh comes before each error so the UI matches the stored state.
            callback.onStatusChanged(isRewardAvailable(), getNextResetTime(), null);
            callback.onError(httpCode, message);
        }
    }

    /**
     * Gives whole hours and minutes until resetAt, dropping seconds. For example, 5,400,000 ms
     * gives 1h 30m, 7,200,000 gives 2h and 59,999 gives 0m. A reset that is not in the future
     * gives an empty string.
     */
    public String formatRemaining(long resetAt) {
        long remaining = resetAt - System.currentTimeMillis();
        if (remaining <= 0) return "";
        long h = remaining / 3_600_000;
        long m = (remaining % 3_600_000) / 60_000;
        if (h > 0 && m > 0) return String.format(Locale.getDefault(), "%dh %dm", h, m);
        if (h > 0) return String.format(Locale.getDefault(), "%dh", h);
        return String.format(Locale.getDefault(), "%dm", m);
    }

    /**
     * Carries one claim outcome from the worker to the main thread. nextResetAt stays 0 when the
     * reply had none.
     */
    private static class ClaimResult {
        boolean success;
        int pointsAwarded;
        boolean premium;
        long nextResetAt;
        int httpCode;
        String message;
    }
}
