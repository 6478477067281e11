/*
 * Prompts for an update when a version JSON's versionCode is above the installed
 * BuildConfig.VERSION_CODE. The prompt's download button opens the link through a browser chooser.
 * checkFromVersionJson takes JSON that was already fetched, such as a route probe result, and
 * points the link at the route it came from. checkAsync fetches the JSON itself on a single
 * background thread and uses downloadUrl unchanged. Only checkFromVersionJson reads and sets the
 * static once-per-process flag, so checkAsync can show a dialog even after one was shown.
 */
package com.dravabex.shequ;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * In-app version-check utility. Compares a remote version JSON with the installed build and prompts the user.
 * The download link is opened in a browser picked from a chooser.
 */
public final class UpdateChecker {

    /**
     * A single thread runs checkAsync requests one at a time, in the order they were submitted.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Static, so it lasts for the whole process. It is written only on the UI thread but also read
     * on the caller's thread.
     */
    private static boolean dialogShownThisSession = false;

    private UpdateChecker() {
    }

    public static void checkFromVersionJson(final Activity activity, final String sourceBaseUrl, final JSONObject versionJson) {
        if (activity == null || versionJson == null || dialogShownThisSession) return;
        int remoteCode = versionJson.optInt("versionCode", 0);
        // Only versionCode values above the installed one lead to a prompt. A missing code reads as 0
        // and returns.
        if (remoteCode <= BuildConfig.VERSION_CODE) return;

        // The optString and optBoolean defaults apply when a key is absent. The default title has
        // the versionName appended when one is given.
        final String versionName = versionJson.optString("versionName", "");
        final boolean force = versionJson.optBoolean("force", false);
        final String title = versionJson.optString("title",
                TextUtils.isEmpty(versionName) ? "发现新版本" : ("发现新版本 " + versionName));
        final String changelog = versionJson.optString("changelog", "修复已知问题并优化使用体验，建议立即更新。");
        final String downloadUrl = resolveDownloadUrl(activity, sourceBaseUrl, versionJson);
        // Without a usable link no prompt is shown, and the flag stays unset for a later call.
        if (TextUtils.isEmpty(downloadUrl)) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The activity may have finished between posting this task and running it.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                // Checked again on the UI thread because two calls can both pass the earlier check
                // before either runs. Only the first one posted shows a dialog.
                if (!dialogShownThisSession) {
                    dialogShownThisSession = true;
                    showUpdateDialog(activity, title, changelog, downloadUrl, force);
                }
            }
        });
    }

    private static String resolveDownloadUrl(Activity activity, String sourceBaseUrl, JSONObject versionJson) {
        String base = RouteManager.normalizeBaseUrl(sourceBaseUrl);
        String remotePath = versionJson.optString("downloadPath", "").trim();
        // A relative path without a leading slash is ignored and falls through to downloadUrl.
        if (!TextUtils.isEmpty(remotePath) && remotePath.startsWith("/") && base != null) {
            return base + remotePath;
        }

        String downloadUrl = versionJson.optString("downloadUrl", "").trim();
        if (!downloadUrl.startsWith("https://") && !downloadUrl.startsWith("http://")) {
            return base != null ? base + "/down" : "";
        }

        if (base != null) {
            Uri uri = Uri.parse(downloadUrl);
            // normalizeBaseUrl returns null for http links, so those are never moved onto the
            // base.
            String host = RouteManager.normalizeBaseUrl(downloadUrl);
            List<String> pool = RouteManager.getRoutePool(activity);
            if (host != null && pool.contains(host)) {
                String path = uri.getEncodedPath();
                String query = uri.getEncodedQuery();
                StringBuilder rewritten = new StringBuilder(base);
                // An empty path turns into "/down".
                rewritten.append(!TextUtils.isEmpty(path) ? path : "/down");
                if (!TextUtils.isEmpty(query)) {
                    rewritten.append("?").append(query);
                }
                return rewritten.toString();
            }
        }
        return downloadUrl;
    }

    public static void checkAsync(final Activity activity, final String versionUrl) {
        if (activity == null || TextUtils.isEmpty(versionUrl)) return;
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    // Appends the timestamp with "&" when the URL already has a query, and with
                    // "?" otherwise.
                    URL url = new URL(versionUrl + (versionUrl.contains("?") ? "&" : "?") + "t=" + System.currentTimeMillis());
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    conn.setUseCaches(false);

                    // Non-200 responses, and any exception caught below, end the check without
                    // showing anything.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return;

                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    reader.close();

                    JSONObject json = new JSONObject(sb.toString());
                    final int remoteCode = json.optInt("versionCode", 0);
                    final String versionName = json.optString("versionName", "");
                    final boolean force = json.optBoolean("force", false);
                    final String title = json.optString("title",
                            TextUtils.isEmpty(versionName) ? "发现新版本" : ("发现新版本 " + versionName));
                    final String changelog = json.optString("changelog", "修复已知问题并优化使用体验，建议立即更新。");
                    final String downloadUrl = json.optString("downloadUrl", "");

                    if (remoteCode <= BuildConfig.VERSION_CODE) return;

                    // Only absolute http(s) links are offered. There is no "/down" fallback on
                    // this path.
                    if (!downloadUrl.startsWith("https://") && !downloadUrl.startsWith("http://")) return;

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (activity.isFinishing() || activity.isDestroyed()) return;
                            showUpdateDialog(activity, title, changelog, downloadUrl, force);
                        }
                    });
                } catch (Exception ignored) {
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }
        });
    }

    /**
     * A forced prompt cannot be cancelled by the back key or an outside tap and has no "later"
     * button. The download button still closes it after the click, as AlertDialog buttons do.
     */
    private static void showUpdateDialog(Activity activity, String title, String changelog,
                                         String downloadUrl, boolean force) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(changelog)
                .setCancelable(!force)
                .setPositiveButton("立即下载", (dialog, which) -> openInBrowser(activity, downloadUrl));

        if (!force) {
            builder.setNegativeButton("暂不更新", (dialog, which) -> dialog.dismiss());
        }
        builder.show();
    }

    /**
     * BROWSABLE limits matches to apps that accept web links. NEW_TASK starts the picked app in
     * its own task.
     */
    private static void openInBrowser(Activity activity, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(Intent.createChooser(intent, "选择浏览器下载更新"));
        } catch (ActivityNotFoundException e) {
            // When startActivity finds no match, the toast shows the URL so the user can open it
            // by hand.
            Toast.makeText(activity, "未找到可用浏览器，请手动访问：" + url, Toast.LENGTH_LONG).show();
        }
    }
}
