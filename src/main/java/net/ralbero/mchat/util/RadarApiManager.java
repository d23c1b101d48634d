/*
 * Talks to a matching-queue backend over HTTPS with OkHttp. Each public Async method starts a new
 * thread that runs a blocking request, builds or parses JSON, and posts the outcome to a Handler
 * on the main looper, so ApiCallback methods run on the UI thread. Every request sends the
 * Authorization header built by setToken, which stays null until setToken is called, so setToken
 * belongs before the first request. Responses become QueueResponse or MatchResponse objects whose
 * fields fall back to defaults when keys are absent.
 */
package net.ralbero.mchat.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class RadarApiManager {
    private static final String TAG = RadarApiManager.class.getName();

    private OkHttpClient client;

    /**
     * Bound to the main looper, so posted callbacks run on the UI thread no matter which worker
     * thread made the request.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Results arrive only through this interface; onError receives an exception message, which can
     * be null, or a fixed text such as "Empty response".
     */
    public interface ApiCallback<T> {
        void onSuccess(T result);
        void onError(String error);
    }

    private String authHeader;

    public RadarApiManager() {
        // Connecting gives up after 30 seconds, and a stall of 60 seconds while writing or reading
        // fails the call; either case surfaces as an exception in the request methods.
        this.client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    // ─── Public API ───────────────────────────────────────────────────────────────


    public void joinQueueAsync(String myGender, String lookingFor,
                               int myAge, int lookingMinAge, int lookingMaxAge, String intent,
                               final ApiCallback<QueueResponse> callback) {
        // Each call starts its own thread and returns at once; the result comes later through the
        // callback.
        new Thread(() -> joinQueue(myGender, lookingFor, myAge, lookingMinAge, lookingMaxAge, intent, callback)).start();
    }

    public void leaveQueueAsync(String intent, final ApiCallback<Boolean> callback) {
        new Thread(() -> leaveQueue(intent, callback)).start();
    }

    public void checkMatchAsync(final ApiCallback<MatchResponse> callback) {
        new Thread(() -> checkMatch(callback)).start();
    }

    // ─── POST /radar/queue ────────────────────────────────────────────────────────

    private void joinQueue(String myGender, String lookingFor,
                           int myAge, int lookingMinAge, int lookingMaxAge,
                           String intent,
                           final ApiCallback<QueueResponse> callback) {

        // Any exception from building the JSON, making the network call or parsing the response
        // lands in the catch below and is reported through onError.
        try {
            JSONObject body = new JSONObject();
            body.put("gender",      myGender);
            body.put("looking_for", lookingFor);
            body.put("my_age",      myAge);
            body.put("age_min",     lookingMinAge);
            body.put("age_max",     lookingMaxAge);
            body.put("intent",      intent);

            RequestBody requestBody = RequestBody.create(
                    JSON_MEDIA_TYPE, body.toString());

            Request request = new Request.Builder()
                    .url("https://backend.example/api/v1/radar/queue")
                    .post(requestBody)
                    .header("Authorization", authHeader)
                    .header("Content-Type", "application/json")
                    .build();

            // try-with-resources closes the response once the body string has been read.
            try (Response response = client.newCall(request).execute()) {
                if (response.body() == null) {
                    mainHandler.post(() -> postEmptyResponseError(callback));
                    return;
                }

                String respBody = response.body().string();
                JSONObject json = new JSONObject(respBody);
                QueueResponse result = new QueueResponse();

                // A non-2xx status still goes to onSuccess, with only error set (the server value
                // or "queue_error"), status left null and ttl left 0. A non-JSON error body makes
                // JSONObject throw, so that case reaches onError instead.
                if (!response.isSuccessful()) {
                    result.error = json.optString("error", "queue_error");
                    mainHandler.post(() -> notifyQueueSuccess(callback, result));
                    return;
                }

                // Missing keys default to status "queued", ttl 900 and premium false.
                result.status  = json.optString("status", "queued");
                result.ttl     = json.optInt("ttl", 900);
                result.premium = json.optBoolean("is_premium", false);

                if ("matched".equals(result.status)) {
                    result.nick          = json.optString("nick", "");
                    result.matchedGender = json.optString("matched_gender", "");
                    result.matchedAge    = json.optInt("matched_age", 0);
                    // If the reply has no intent, the intent sent in the request is used.
                    result.intent        = json.optString("intent", intent);
                }

                mainHandler.post(() -> notifyQueueResult(callback, result));
            }

        } catch (Exception e) {
            Log.e(TAG, "joinQueue error", e);
            mainHandler.post(() -> notifyQueueError(callback, e));
        }
    }

    /**
     * Passes the exception message, which may be null for exceptions created without one.
     */
    private static void notifyQueueError(ApiCallback<QueueResponse> callback, Exception e) {
        callback.onError(e.getMessage());
    }

    private static void notifyQueueResult(ApiCallback<QueueResponse> callback, QueueResponse result) {
        callback.onSuccess(result);
    }

    /**
     * Has the same effect as notifyQueueResult: both call onSuccess with the result.
     */
    private static void notifyQueueSuccess(ApiCallback<QueueResponse> callback, QueueResponse result) {
        callback.onSuccess(result);
    }

    private static void postEmptyResponseError(ApiCallback<QueueResponse> callback) {
        callback.onError("Empty response");
    }

    // ─── DELETE /radar/queue ──────────────────────────────────────────────────────

    private void leaveQueue(String intent, ApiCallback<Boolean> callback) {
        try {
            JSONObject body = new JSONObject();
            body.put("intent", intent);

            RequestBody requestBody = RequestBody.create(
                    JSON_MEDIA_TYPE, body.toString());

            // The intent travels in a JSON body even though the method is DELETE.
            Request request = new Request.Builder()
                    .url("https://backend.example/api/v1/radar/queue")
                    .delete(requestBody)
                    .header("Authorization", authHeader)
                    .header("Content-Type", "application/json")
                    .build();

            // Success is reported for any HTTP status without reading the body; only exceptions
            // reach onError.
            try (Response response = client.newCall(request).execute()) {
                mainHandler.post(() -> notifyLeaveSuccess(callback));

            }

        } catch (Exception e) {
            mainHandler.post(() -> notifyLeaveError(callback, e));
        }
    }

    private static void notifyLeaveError(ApiCallback<Boolean> callback, Exception e) {
        callback.onError(e.getMessage());
    }

    private static void notifyLeaveSuccess(ApiCallback<Boolean> callback) {
        callback.onSuccess(true);
    }

    // ─── GET /radar/match ─────────────────────────────────────────────────────────

    private void checkMatch(final ApiCallback<MatchResponse> callback) {
        try {
            Request request = new Request.Builder()
                    .url("https://backend.example/api/v1/radar/match")
                    .get()
                    .header("Authorization", authHeader)
                    .build();

            try (Response response = client.newCall(request).execute()) {
                // With no body, the method returns without calling either callback method.
                if (response.body() == null) return;

                String respBody = response.body().string();
                JSONObject json = new JSONObject(respBody);

                MatchResponse result = new MatchResponse();
                // The HTTP status is not checked here: any JSON body is parsed, and a missing
                // status becomes "not_in_queue". A non-JSON body throws and goes to onError.
                result.status = json.optString("status", "not_in_queue");

                if ("matched".equals(result.status)) {
                    result.nick          = json.optString("nick", "");
                    result.matchedGender = json.optString("matched_gender", "");
                    result.matchedAge    = json.optInt("matched_age", 0);
                    // There is no request intent to fall back on here, so a missing intent becomes
                    // an empty string; premium is read only for matches.
                    result.intent        = json.optString("intent", "");
                    result.premium       = json.optBoolean("is_premium", false);
                }

                mainHandler.post(() -> notifyMatchSuccess(callback, result));
            }

        } catch (Exception e) {
            mainHandler.post(() -> notifyMatchError(callback, e));
        }
    }

    private static void notifyMatchError(ApiCallback<MatchResponse> callback, Exception e) {
        callback.onError(e.getMessage());
    }

    private static void notifyMatchSuccess(ApiCallback<MatchResponse> callback, MatchResponse result) {
        callback.onSuccess(result);
    }

    /**
     * Static, so it is set during class initialization, before any instance method builds a
     * request.
     */
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    public void setToken(String token) {
        // Stores the token with the Bearer prefix, e.g. "abc" becomes "Bearer abc"; requests built
        // afterwards read this value.
        authHeader       = "Bearer " + token;
    }

    public static class StatsResponse {
    }

    // ─── Response-DTOs ────────────────────────────────────────────────────────────

    public static class QueueResponse {
        /**
         * Defaults to "queued"; only the value "matched" makes joinQueue fill the match fields.
         */
        public String  status;        // "queued" | "matched"
        /**
         * Taken from the reply, or 900 when missing; stays 0 on an error reply.
         */
        public int     ttl;
        /**
         * Non-null only for non-2xx replies, which leave the other fields at their defaults.
         */
        public String  error;
        public boolean premium;
        /**
         * nick through intent are filled only when status is "matched"; otherwise they stay null
         * or 0.
         */
        public String  nick;
        public String  matchedGender;
        public int     matchedAge;
        public String  intent;
    }

    public static class MatchResponse {
        /**
         * Taken from the reply, or "not_in_queue" when absent; the other fields are filled only
         * for "matched".
         */
        public String  status;        // "matched" | "not_in_queue"
        public String  nick;
        public String  matchedGender;
        public int     matchedAge;
        public String  intent;
        public boolean premium;
    }
}
