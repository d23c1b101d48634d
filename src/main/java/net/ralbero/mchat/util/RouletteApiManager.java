/*
 * Client for the roulette endpoints of a web service. Each public load or place method starts its
 * own thread, runs a blocking request on one shared OkHttpClient, and turns the JSON reply into a
 * small result object. That result is posted to the main thread through ApiCallback. Balance,
 * status and bet requests send the bearer header set by setToken, so that call has to come before
 * them; the leaderboard is fetched without it. Empty bodies, bad JSON and network exceptions go to
 * onError.
 */
package net.ralbero.mchat.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * API-менеджер рулетки.
 */
public class RouletteApiManager {
    private static final String TAG = RouletteApiManager.class.getName();
    /**
     * Declares UTF-8 JSON for the bet body.
     */
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Built once and reused by every request, so all calls share its timeouts and connection pool.
     */
    private final OkHttpClient client;
    private final Handler handler;
    /**
     * Full header value including the Bearer prefix; it stays null until setToken runs.
     */
    private String authHeader;

    /**
     * Both methods are invoked on the main thread. onError can receive a null message when the
     * caught exception has none.
     */
    public interface ApiCallback<T> {
        void onSuccess(T result);
        void onError(String message);
    }

    /**
     * Point totals per period; each is 0 when its field is missing from the reply.
     */
    public static class BalanceResponse {
        public int yearly;
        public int monthly;
        public int weekly;
        public int daily;
    }

    /**
     * One leaderboard row; the counts default to 0 when absent.
     */
    public static class LeaderboardEntry {
        public String account;
        public int gamesPlayed;
        public int gamesWon;
        public int totalWon;
    }

    /**
     * Parsed round state. active is true only when the reply contains a round object, and the raw
     * JSON parts are kept for the caller to read.
     */
    public static class RouletteStatus {
        public boolean active;
        public String roundId;
        public int betCount;
        public int timeRemaining;
        public JSONObject config;
        public JSONObject daily;
        public JSONObject myBet;      // только при наличии ставки
        public JSONArray allBets;      // только при наличии ставок
        public JSONObject lastResult; // последний результат (если раунда нет)
    }

    /**
     * Outcome of a bet as reported in the body; error and roundId are null when not sent.
     */
    public static class BetResponse {
        public boolean success;
        public String error;
        public String roundId;
    }

    public RouletteApiManager() {
        this.handler = new Handler(Looper.getMainLooper());
        this.client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    public void setToken(String token) {
        // The token is not checked, and any earlier header is replaced for later requests.
        this.authHeader = "Bearer " + token;
    }

    // ────────────────────────────────────────────────────────────
    // Баланс
    // ────────────────────────────────────────────────────────────

    public void loadBalance(ApiCallback<BalanceResponse> callback) {
        new Thread(() -> fetchBalance(callback)).start();
    }

    /**
     * A 401 is reported as Unauthorized. Other status codes are not checked, so any JSON body is
     * read as a balance, and a non-JSON one ends in onError through the exception.
     */
    private void fetchBalance(ApiCallback<BalanceResponse> callback) {
        try {
            Request request = new Request.Builder()
                    .url("https://dashboard.service.example/api/roulette/balance")
                    .get()
                    .header("Authorization", authHeader)
                    .build();

            try (Response response = client.newCall(request).execute()) {
                if (response.code() == 401) {
                    handler.post(() -> callback.onError("Unauthorized"));
                    return;
                }
                if (response.body() == null) {
                    handler.post(() -> callback.onError("Empty response"));
                    return;
                }

                JSONObject json = new JSONObject(response.body().string());
                BalanceResponse result = new BalanceResponse();
                result.yearly  = json.optInt("yearly", 0);
                result.monthly = json.optInt("monthly", 0);
                result.weekly  = json.optInt("weekly", 0);
                result.daily   = json.optInt("daily", 0);

                handler.post(() -> callback.onSuccess(result));
            }
        } catch (Exception e) {
            Log.e(TAG, "fetchBalance error", e);
            handler.post(() -> callback.onError(e.getMessage()));
        }
    }

    // ────────────────────────────────────────────────────────────
    // Leaderboard
    // ────────────────────────────────────────────────────────────

    public void loadLeaderboard(ApiCallback<List<LeaderboardEntry>> callback) {
        new Thread(() -> fetchLeaderboard(callback)).start();
    }

    /**
     * Asks for the top ten by totalWon and sends no auth header. A reply without a leaderboard key
     * yields an empty list through onSuccess. Any array item that is not an object aborts the
     * whole list into onError.
     */
    private void fetchLeaderboard(ApiCallback<List<LeaderboardEntry>> callback) {
        try {
            Request request = new Request.Builder()
                    .url("https://dashboard.service.example/api/roulette/leaderboard?sort=totalWon&limit=10")
                    .get()
                    .build();

            try (Response response = client.newCall(request).execute()) {
                if (response.body() == null) {
                    handler.post(() -> callback.onError("Empty response"));
                    return;
                }

                JSONObject json = new JSONObject(response.body().string());
                List<LeaderboardEntry> entries = new ArrayList<>();

                if (json.has("leaderboard")) {
                    JSONArray array = json.getJSONArray("leaderboard");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject entry = array.getJSONObject(i);
                        LeaderboardEntry le = new LeaderboardEntry();
                        le.account     = entry.optString("account");
                        le.gamesPlayed = entry.optInt("gamesPlayed", 0);
                        le.gamesWon    = entry.optInt("gamesWon", 0);
                        le.totalWon    = entry.optInt("totalWon", 0);
                        entries.add(le);
                    }
                }

                handler.post(() -> callback.onSuccess(entries));
            }
        } catch (Exception e) {
            Log.e(TAG, "fetchLeaderboard error", e);
            handler.post(() -> callback.onError(e.getMessage()));
        }
    }

    // ────────────────────────────────────────────────────────────
    // Статус текущего раунда
    // ────────────────────────────────────────────────────────────

    public void loadStatus(ApiCallback<RouletteStatus> callback) {
        new Thread(() -> fetchStatus(callback)).start();
    }

    /**
     * Handles 401 and empty bodies the same way as the balance call.
     */
    private void fetchStatus(ApiCallback<RouletteStatus> callback) {
        try {
            Request request = new Request.Builder()
                    .url("https://dashboard.service.example/api/roulette/status")
                    .get()
                    .header("Authorization", authHeader)
                    .build();

            try (Response response = client.newCall(request).execute()) {
                if (response.code() == 401) {
                    handler.post(() -> callback.onError("Unauthorized"));
                    return;
                }
                if (response.body() == null) {
                    handler.post(() -> callback.onError("Empty response"));
                    return;
                }

                JSONObject json = new JSONObject(response.body().string());
                RouletteStatus status = new RouletteStatus();

                // has is true for a JSON null too, and getJSONObject then throws, so a null config
                // or daily ends the whole call in onError. The round-dependent fields below also
                // test isNull, which keeps a null value from throwing.
                if (json.has("config")) {
                    status.config = json.getJSONObject("config");
                }

                if (json.has("daily")) {
                    status.daily = json.getJSONObject("daily");
                }

                // round — только при активном раунде
                if (json.has("round")) {
                    // For example, a reply with a round holding betCount 3 and no myBet gives
                    // active true, betCount 3 and myBet null.
                    status.active = true;
                    JSONObject round = json.getJSONObject("round");
                    status.roundId       = round.optString("id");
                    status.betCount      = round.optInt("betCount", 0);
                    status.timeRemaining = round.optInt("timeRemaining", 0);

                    // myBet — только если пользователь уже поставил
                    if (json.has("myBet") && !json.isNull("myBet")) {
                        status.myBet = json.getJSONObject("myBet");
                    }

                    // allBets — только если есть ставки
                    if (json.has("allBets") && !json.isNull("allBets")) {
                        status.allBets = json.getJSONArray("allBets");
                    }
                } else {
                    // round нет — между раундами, парсим lastResult если есть
                    status.active = false;
                    // lastResult is read only on this branch, so it stays null during an active
                    // round even if the reply includes it.
                    if (json.has("lastResult") && !json.isNull("lastResult")) {
                        status.lastResult = json.getJSONObject("lastResult");
                    }
                }

                handler.post(() -> callback.onSuccess(status));
            }
        } catch (Exception e) {
            Log.e(TAG, "fetchStatus error", e);
            handler.post(() -> callback.onError(e.getMessage()));
        }
    }

    // ────────────────────────────────────────────────────────────
    // Ставка — async
    // ────────────────────────────────────────────────────────────

    /**
     * Разместить ставку асинхронно.
     * @param number выбранное число
     * @param amount сумма ставки
     * @param callback результат ставки
     */
    public void placeBetAsync(int number, int amount, ApiCallback<BetResponse> callback) {
        new Thread(() -> placeBet(number, amount, callback)).start();
    }

    /**
     * The status code is not checked here. A rejected bet with a JSON body comes back through
     * onSuccess with success false and the server's error. onError is reached only for empty
     * bodies, bad JSON and network exceptions.
     */
    private void placeBet(int number, int amount, ApiCallback<BetResponse> callback) {
        try {
            JSONObject requestBody = new JSONObject();
            // The number and amount are sent as given, with no range check here.
            requestBody.put("number", number);
            requestBody.put("amount", amount);

            RequestBody body = RequestBody.create(
                    JSON_MEDIA_TYPE,
                    requestBody.toString()
            );

            Request request = new Request.Builder()
                    .url("https://dashboard.service.example/api/roulette/bet")
                    .post(body)
                    .header("Authorization", authHeader)
                    .header("Content-Type", "application/json")
                    .build();

            try (Response response = client.newCall(request).execute()) {
                if (response.body() == null) {
                    handler.post(() -> callback.onError("Empty response"));
                    return;
                }

                JSONObject json = new JSONObject(response.body().string());
                BetResponse result = new BetResponse();
                result.success = json.optBoolean("success", false);
                result.error = json.optString("error", null);
                result.roundId = json.optString("roundId", null);

                handler.post(() -> callback.onSuccess(result));
            }

        } catch (Exception e) {
            Log.e(TAG, "placeBet error", e);
            handler.post(() -> callback.onError(e.getMessage()));
        }
    }
}
