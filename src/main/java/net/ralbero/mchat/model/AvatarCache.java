/*
 * Keeps a process-wide map from lowercase nick to avatar image URL, filled from a JSON avatar list
 * fetched over HTTP. fetch starts an asynchronous request at most once per refresh interval. A
 * successful parse swaps in a new read-only map and then notifies registered listeners on the main
 * thread. getAvatarUrl reads whichever map is current, so it returns null until the first
 * successful fetch, and it keeps returning the old URLs after a failed one.
 */
package net.ralbero.mchat.model;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class AvatarCache {

    public interface OnCacheUpdateListener {
        void onAvatarCacheUpdated();
    }

    private static final String AVATAR_API_URL = "https://avatar-service.example/avatars";
    private static final long REFRESH_INTERVAL_MS = 5 * 60 * 1000L; // 5 minutes

    private static AvatarCache sInstance;

    /**
     * The whole map is replaced and never mutated. It is volatile so that a reader on the main
     * thread sees a map that was built on the OkHttp callback thread.
     */
    private volatile Map<String, String> mCache = Collections.emptyMap();
    private long mLastFetchTime = 0;
    private final OkHttpClient mClient = new OkHttpClient();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<OnCacheUpdateListener> mListeners = new ArrayList<>();

    private AvatarCache() {}

    public static synchronized AvatarCache getInstance() {
        if (sInstance == null) {
            sInstance = new AvatarCache();
        }
        return sInstance;
    }

    public void addListener(OnCacheUpdateListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(OnCacheUpdateListener listener) {
        mListeners.remove(listener);
    }

    public void fetch() {
        long now = System.currentTimeMillis();
        // The timestamp is set before the request is sent, so a failed attempt also blocks
        // retries. With the 5 minute interval, calls at 0 and 2 minutes send one request, and the
        // next request goes out at 5 minutes.
        if (now - mLastFetchTime < REFRESH_INTERVAL_MS) {
            return;
        }
        mLastFetchTime = now;

        Request request = new Request.Builder().url(AVATAR_API_URL).build();
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Silently fail, keep stale cache
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    return;
                }
                // The body is read in full before the response is closed, because string() needs
                // the open stream.
                String body = response.body().string();
                response.close();
                try {
                    // A missing "avatars", "name" or "url" throws into the catch below before the
                    // swap, so the old map stays and no listener is notified.
                    JSONObject root = new JSONObject(body);
                    JSONArray avatars = root.getJSONArray("avatars");
                    Map<String, String> newCache = new HashMap<>();
                    for (int i = 0; i < avatars.length(); i++) {
                        JSONObject item = avatars.getJSONObject(i);
                        String name = item.getString("name");
                        String url = item.getString("url");
                        // Strips a trailing .png or .gif in any letter case, then lowercases, so
                        // "Bob.PNG" becomes the key "bob". A later item with the same key replaces
                        // the earlier one.
                        String nick = name.replaceAll("(?i)\\.(png|gif)$", "").toLowerCase();
                        newCache.put(nick, url);
                    }
                    mCache = Collections.unmodifiableMap(newCache);
                    notifyListeners();
                } catch (Exception e) {
                    // Silently ignore parse errors
                }
            }
        });
    }

    public String getAvatarUrl(String nick) {
        if (nick == null) return null;
        // Lowercasing matches the keys built in fetch, so "BOB" and "bob" find the same URL.
        return mCache.get(nick.toLowerCase());
    }

    private void notifyListeners() {
        // Listeners run on the main looper, so they can update views directly.
        mMainHandler.post(() -> {
            for (OnCacheUpdateListener listener : mListeners) {
                listener.onAvatarCacheUpdated();
            }
        });
    }
}
