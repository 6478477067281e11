/*
 * Picks a working HTTPS base URL from a pool made of cached routes in SharedPreferences followed
 * by the build's default routes. selectBestRouteAsync works on a background pool. It first probes
 * the last successful route with a short timeout, then probes the other candidates in parallel. A
 * probe succeeds when app_version.json parses with a positive versionCode. The winner's URL and
 * its "routes" array are saved, and those saved routes make up the pool on the next call. Each
 * call ends in exactly one callback, posted to the main thread.
 */
package com.dravabex.shequ;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Multiroute selection manager.
 * Candidates are checked in parallel by fetching app_version.json; the first valid route wins.
 */
public final class RouteManager {

    /**
     * One preferences file holds two entries: the last winning base URL and a JSON array string of
     * normalized routes from that winner's version JSON.
     */
    private static final String PREFS_NAME = "shuzi_routes";
    private static final String KEY_LAST_OK = "last_ok_base_url";
    private static final String KEY_CACHED_ROUTES = "cached_routes_json";

    /**
     * Each timeout applies separately to connecting and to reading, so one probe can take longer
     * than the figure shown.
     */
    private static final int FAST_PROBE_TIMEOUT_MS = 1500;
    private static final int RACE_PROBE_TIMEOUT_MS = 2500;

    /**
     * A cached pool creates threads as needed, so every race probe runs at the same time instead
     * of waiting in a queue.
     */
    private static final ExecutorService MANAGER_EXECUTOR = Executors.newCachedThreadPool();

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private RouteManager() {
    }

    /**
     * For each selectBestRouteAsync call, exactly one of these methods runs, and it runs on the
     * main thread.
     */
    public interface Callback {
        void onSuccess(RouteResult result);

        void onAllFailed();
    }

    /**
     * baseUrl is always a normalized pool entry. versionJson is the parsed body, and its
     * versionCode is above zero.
     */
    public static final class RouteResult {
        public final String baseUrl;

        public final JSONObject versionJson;

        public RouteResult(String baseUrl, JSONObject versionJson) {
            this.baseUrl = baseUrl;
            this.versionJson = versionJson;
        }
    }

    /**
     * Standard startup flow: prefer last successful route, then race other candidates.
     */
    public static void selectBestRouteAsync(final Context context, final boolean preferLast, final String excludeBaseUrl, final Callback callback) {
        // The background tasks keep only the application context, not the caller's context.
        final Context appCtx = context.getApplicationContext();
        final List<String> pool = getRoutePool(appCtx);
        // Normalized so it compares equal to pool entries. A null or invalid value excludes
        // nothing, because url.equals(null) is false.
        final String excluded = normalizeBaseUrl(excludeBaseUrl);

        MANAGER_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String last = preferLast ? getLastSuccessBaseUrl(appCtx) : null;
                // The fast probe runs only if the saved route is still in the pool. When a newer
                // cache drops it, the code goes straight to the race.
                if (last != null && !last.equals(excluded) && pool.contains(last)) {
                    RouteResult quick = probeRoute(last, FAST_PROBE_TIMEOUT_MS);
                    if (quick != null) {
                        persistRouteSuccess(appCtx, quick);
                        postSuccess(callback, quick);
                        return;
                    }
                }

                // The candidate list skips the excluded route and the one already tried in the
                // fast probe.
                List<String> candidates = new ArrayList<String>();
                for (final String url : pool) {
                    if (url.equals(excluded) || url.equals(last)) {
                        continue;
                    }
                    candidates.add(url);
                }
                // Fallbacks for a pool that filtering has emptied. With pool [A], last A and
                // nothing excluded, A is raced again with the longer timeout. With pool [A] and A
                // excluded, the next step still adds A.
                if (candidates.isEmpty() && last != null && !last.equals(excluded)) {
                    candidates.add(last);
                }
                if (candidates.isEmpty()) {
                    candidates.addAll(pool);
                }
                // The list can be empty here only when the pool itself is empty.
                if (candidates.isEmpty()) {
                    postFailed(callback);
                    return;
                }

                final AtomicBoolean winnerFound = new AtomicBoolean(false);
                final AtomicInteger remaining = new AtomicInteger(candidates.size());

                for (final String candidate : candidates) {
                    MANAGER_EXECUTOR.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                RouteResult result = probeRoute(candidate, RACE_PROBE_TIMEOUT_MS);
                                // compareAndSet lets only the first valid result be saved and
                                // reported. Later successes are dropped.
                                if (result != null && winnerFound.compareAndSet(false, true)) {
                                    persistRouteSuccess(appCtx, result);
                                    postSuccess(callback, result);
                                }
                            } finally {
                                // Each probe task sets winnerFound before its own decrement. So
                                // when the count reaches zero, every success is already recorded,
                                // and failure is posted only if none happened.
                                if (remaining.decrementAndGet() == 0 && !winnerFound.get()) {
                                    postFailed(callback);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Cached routes come first and the defaults after them. LinkedHashSet drops duplicates and
     * keeps each URL in its first position. Malformed cached JSON is ignored, and the defaults are
     * still used.
     */
    public static List<String> getRoutePool(Context context) {
        Context appCtx = context.getApplicationContext();
        SharedPreferences prefs = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Set<String> merged = new LinkedHashSet<String>();

        String cachedJson = prefs.getString(KEY_CACHED_ROUTES, "");
        if (!TextUtils.isEmpty(cachedJson)) {
            try {
                JSONArray array = new JSONArray(cachedJson);
                for (int i = 0; i < array.length(); i++) {
                    String url = normalizeBaseUrl(array.optString(i, ""));
                    if (url != null) {
                        merged.add(url);
                    }
                }
            } catch (Exception ignored) {
            }
        }

        if (BuildConfig.DEFAULT_ROUTES != null) {
            for (String url : BuildConfig.DEFAULT_ROUTES) {
                String normalized = normalizeBaseUrl(url);
                if (normalized != null) {
                    merged.add(normalized);
                }
            }
        }
        return new ArrayList<String>(merged);
    }

    /**
     * Returns null when nothing is stored or the stored value is not a valid HTTPS URL.
     */
    public static String getLastSuccessBaseUrl(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return normalizeBaseUrl(prefs.getString(KEY_LAST_OK, ""));
    }

    private static RouteResult probeRoute(String baseUrl, int timeoutMs) {
        HttpURLConnection connection = null;
        try {
            // The timestamp makes each request URL different, so a cached response is not reused.
            String endpoint = baseUrl + "/app_version.json?t=" + System.currentTimeMillis();
            connection = (HttpURLConnection) new URL(endpoint).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setUseCaches(false);
            // Redirects are not followed. A 3xx response fails the HTTP_OK check, and the route
            // counts as down.
            connection.setInstanceFollowRedirects(false);

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                // Reading stops once the text passes 32 KiB. Cut-off JSON then fails to parse and
                // returns null. readLine drops line breaks, which does not matter between JSON
                // tokens.
                if (builder.length() > 32 * 1024) {
                    break;
                }
            }
            reader.close();

            JSONObject json = new JSONObject(builder.toString());
            // Also rejects a body whose versionCode is missing or not a number.
            if (json.optInt("versionCode", 0) <= 0) {
                return null;
            }
            return new RouteResult(baseUrl, json);
        } catch (Exception ignored) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void persistRouteSuccess(Context context, RouteResult result) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_LAST_OK, result.baseUrl);

        // The cached list is replaced only when "routes" yields at least one valid HTTPS URL.
        // Otherwise the previous cache stays.
        JSONArray routes = result.versionJson.optJSONArray("routes");
        if (routes != null && routes.length() > 0) {
            JSONArray sanitized = new JSONArray();
            Set<String> seen = new LinkedHashSet<String>();
            for (int i = 0; i < routes.length(); i++) {
                String url = normalizeBaseUrl(routes.optString(i, ""));
                if (url != null && seen.add(url)) {
                    sanitized.put(url);
                }
            }
            if (sanitized.length() > 0) {
                editor.putString(KEY_CACHED_ROUTES, sanitized.toString());
            }
        }
        editor.apply();
    }

    public static String normalizeBaseUrl(String baseUrl) {
        if (TextUtils.isEmpty(baseUrl)) {
            return null;
        }
        try {
            Uri uri = Uri.parse(baseUrl.trim());
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (!"https".equalsIgnoreCase(scheme) || TextUtils.isEmpty(host)) {
                return null;
            }
            int port = uri.getPort();
            if (port > 0 && port != 443) {
                return "https://" + host.toLowerCase() + ":" + port;
            }
            return "https://" + host.toLowerCase();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Callbacks always run on the main looper, whichever probe thread produced the result.
     */
    private static void postSuccess(final Callback callback, final RouteResult result) {
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(result);
            }
        });
    }

    private static void postFailed(final Callback callback) {
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                callback.onAllFailed();
            }
        });
    }
}
