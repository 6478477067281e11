/*
 * Hosts a web app in a WebView after a server route is chosen, and links the page to native
 * features. onCreate wires the route overlay, queues cache cleanup, configures the WebView and
 * starts route selection. A successful selection stores activeBaseUrl and loads its /im page,
 * while main-frame errors on that base trigger throttled reselection. The WebViewClient keeps
 * http(s) links to known hosts inside and hands everything else to other apps. File uploads pass
 * through onShowFileChooser, the permission result and onActivityResult, which share
 * mUploadMessage, the pending flags and cameraOutputFile; picked content is copied on one
 * background thread before the page's callback gets file URIs.
 */
package com.dravabex.shequ;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {

    /**
     * Request codes matched in onRequestPermissionsResult and onActivityResult; the audio
     * permission code comes from the voice bridge instead.
     */
    private static final int REQ_FILE_CHOOSER = 1001;
    private static final int REQ_STORAGE_PERMISSION = 1002;

    private WebView webView;
    private ProgressBar progressBar;
    private View routeOverlay;
    private ProgressBar routeLoadingSpinner;
    private TextView routeStatusText;
    private Button routeRetryButton;

    /**
     * The page's chooser callback must get exactly one onReceiveValue, with null meaning cancel,
     * so every path that drops it answers it first.
     */
    private ValueCallback<Uri[]> mUploadMessage;
    private AgoraVoiceBridge agoraVoiceBridge;

    /**
     * True while a route probe runs; startRouteSelection returns early and handleMainFrameFailure
     * ignores errors during it, so only one selection is in flight.
     */
    private boolean isSelectingRoute = false;
    /**
     * Throttle state for automatic reselection; the count resets on manual retry and whenever a
     * page under activeBaseUrl finishes loading.
     */
    private long lastAutoSwitchMs = 0L;
    private int autoSwitchCount = 0;

    /**
     * Taken from the page's chooser request and read later by requiredMediaPermissions and
     * launchFileChooser, which may run only after a permission dialog.
     */
    private boolean pendingAllowMultiple = false;
    private boolean pendingVideoOnly = false;
    /**
     * Camera target made while building the image chooser; onActivityResult takes and clears it
     * and uses it only when the picker returned no URIs.
     */
    private File cameraOutputFile;

    /**
     * Base URL of the chosen route without the /im path; it tells route failures apart from other
     * main-frame errors and marks internal hosts.
     */
    private String activeBaseUrl;
    private long lastBackPressMs = 0L;
    /**
     * A single worker thread, so the cleanup queued in onCreate always finishes before any later
     * upload copy starts.
     */
    private final ExecutorService fileCopyExecutor = Executors.newSingleThreadExecutor();

    /**
     * Views are looked up before configureWebView and route selection use them, and cleanup is
     * queued before any copy task can be.
     */
    @SuppressLint({"SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);
        routeOverlay = findViewById(R.id.routeOverlay);
        routeLoadingSpinner = findViewById(R.id.routeLoadingSpinner);
        routeStatusText = findViewById(R.id.routeStatusText);
        routeRetryButton = findViewById(R.id.routeRetryButton);

        routeRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A manual retry clears the auto-switch budget and does not prefer the last route,
                // so the probe starts fresh.
                autoSwitchCount = 0;
                startRouteSelection(false, null);
            }
        });

        // 启动时清理旧的上传缓存
        cleanupOldUploadCache();

        configureWebView();
        // At startup the last used route is preferred and no failed base is excluded.
        startRouteSelection(true, null);
    }

    /**
     * Shows the loading overlay, then waits for the async callback: success stores the base, hides
     * the overlay, loads base + "/im" and passes the route's version JSON to UpdateChecker; total
     * failure shows the error state with the retry button.
     */
    private void startRouteSelection(boolean preferLast, String failedBaseUrl) {
        if (isSelectingRoute) {
            return;
        }
        isSelectingRoute = true;
        showRouteLoading("正在检测最佳线路...");

        RouteManager.selectBestRouteAsync(this, preferLast, failedBaseUrl, new RouteManager.Callback() {
            @Override
            public void onSuccess(RouteManager.RouteResult result) {
                // The flag is cleared before the lifecycle check so the guard never stays set; a
                // callback arriving after finish or destroy touches no views.
                isSelectingRoute = false;
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                activeBaseUrl = result.baseUrl;
                hideRouteOverlay();
                // activeBaseUrl is set before loading, so onPageFinished and error handling
                // already recognise this load; a base B loads B + "/im".
                webView.loadUrl(result.baseUrl + "/im");
                UpdateChecker.checkFromVersionJson(MainActivity.this, result.baseUrl, result.versionJson);
            }

            @Override
            public void onAllFailed() {
                isSelectingRoute = false;
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                showRouteError("当前网络或线路暂时不可用，请检查网络后重试");
            }
        });
    }

    /**
     * Loading and error states share one overlay and differ only in spinner versus retry button;
     * the null checks keep these callable if a view is absent from the layout.
     */
    private void showRouteLoading(String text) {
        if (routeOverlay != null) {
            routeOverlay.setVisibility(View.VISIBLE);
        }
        if (routeLoadingSpinner != null) {
            routeLoadingSpinner.setVisibility(View.VISIBLE);
        }
        if (routeStatusText != null) {
            routeStatusText.setText(text);
        }
        if (routeRetryButton != null) {
            routeRetryButton.setVisibility(View.GONE);
        }
    }

    private void showRouteError(String text) {
        if (routeOverlay != null) {
            routeOverlay.setVisibility(View.VISIBLE);
        }
        if (routeLoadingSpinner != null) {
            routeLoadingSpinner.setVisibility(View.GONE);
        }
        if (routeStatusText != null) {
            routeStatusText.setText(text);
        }
        if (routeRetryButton != null) {
            routeRetryButton.setVisibility(View.VISIBLE);
        }
    }

    private void hideRouteOverlay() {
        if (routeOverlay != null) {
            routeOverlay.setVisibility(View.GONE);
        }
    }

    @SuppressLint({"SetJavaScriptEnabled"})
    private void configureWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Pop-up windows opened by script and media playback without a tap are both allowed for
        // the page.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setMediaPlaybackRequiresUserGesture(false);

        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // Cookies, including third-party ones for this WebView, are stored, so origins embedded in
        // the page can keep their own cookies.
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptThirdPartyCookies(webView, true);
        cm.setAcceptCookie(true);

        String ua = settings.getUserAgentString();
        // The marker is appended only when absent, so it never appears twice; a default agent A
        // becomes "A shuziapp/" plus the version name.
        if (!TextUtils.isEmpty(ua) && !ua.contains("shuziapp")) {
            settings.setUserAgentString(ua + " shuziapp/" + BuildConfig.VERSION_NAME);
        }

        // The bridge gets this activity and the WebView; page scripts reach it under the name
        // given here, and this class also forwards permission results, navigation starts, back
        // presses and destroy to it.
        agoraVoiceBridge = new AgoraVoiceBridge(this, webView);
        webView.addJavascriptInterface(agoraVoiceBridge, "AgoraBridge");

        webView.setWebViewClient(new WebViewClient() {
            @SuppressLint("ObsoleteSdkInt")
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Two overloads exist because older API levels call the String version; both go
                // through handleCustomUrl, where true means the WebView must not load the URL.
                if (request == null) {
                    return false;
                }
                return handleCustomUrl(request.getUrl());
            }

            @SuppressLint("ObsoleteSdkInt")
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleCustomUrl(Uri.parse(url));
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Every page start, reloads included, is forwarded to the voice bridge.
                if (agoraVoiceBridge != null) {
                    agoraVoiceBridge.leaveIfActiveOnNavigation();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Only a finished page under the active base proves the route works, so only then
                // is the auto-switch count reset.
                if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(activeBaseUrl) && url.startsWith(activeBaseUrl)) {
                    autoSwitchCount = 0;
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // This overload exists from API 23; only main-frame failures count, so a failing
                // image or script never switches routes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && request != null && request.isForMainFrame()) {
                    handleMainFrameFailure(request.getUrl());
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar hides at 100 and reappears on the next progress value below 100.
                if (newProgress >= 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    if (progressBar.getVisibility() != View.VISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(newProgress);
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Any earlier unanswered chooser is answered with null before the new callback is
                // taken, since the WebView waits on each one.
                clearPendingFileCallback();
                mUploadMessage = filePathCallback;

                // Both flags must be set before hasMediaPermission, because the permission needed
                // on API 33 and later depends on pendingVideoOnly.
                pendingAllowMultiple = fileChooserParams != null && fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
                pendingVideoOnly = isVideoOnlyAcceptTypes(fileChooserParams);

                if (hasMediaPermission()) {
                    launchFileChooser();
                } else {
                    requestMediaPermission();
                }
                // Returning true tells the WebView that mUploadMessage will be answered later,
                // which every path below does.
                return true;
            }
        });
    }

    private boolean isVideoOnlyAcceptTypes(WebChromeClient.FileChooserParams fileChooserParams) {
        if (fileChooserParams == null) {
            return false;
        }
        String[] acceptTypes = fileChooserParams.getAcceptTypes();
        if (acceptTypes == null) {
            return false;
        }
        boolean hasVideo = false;
        boolean hasImage = false;
        for (String type : acceptTypes) {
            if (TextUtils.isEmpty(type)) {
                continue;
            }
            String normalized = type.toLowerCase();
            if (normalized.contains("video") || normalized.contains(".mp4") || normalized.contains(".mov")) {
                hasVideo = true;
            }
            if (normalized.contains("image")) {
                hasImage = true;
            }
        }
        return hasVideo && !hasImage;
    }

    /**
     * Reselection happens only for a failure on the active base and never during a probe; the
     * failed base is then passed on so the next selection can skip it.
     */
    private void handleMainFrameFailure(Uri url) {
        if (url == null || isSelectingRoute) {
            return;
        }
        // The failing URL is normalized to base form for comparison with activeBaseUrl; failures
        // on any other host return here.
        String failedBase = RouteManager.normalizeBaseUrl(url.toString());
        if (failedBase == null || TextUtils.isEmpty(activeBaseUrl) || !failedBase.equals(activeBaseUrl)) {
            return;
        }
        long now = System.currentTimeMillis();
        // At most three automatic switches, at least 8000 ms apart; a failure 5000 ms after the
        // last switch, or a fourth failure, shows the error overlay and waits for the user
        // instead.
        if (autoSwitchCount >= 3 || now - lastAutoSwitchMs < 8000L) {
            showRouteError("当前线路连接中断，请点击重试");
            return;
        }
        autoSwitchCount++;
        lastAutoSwitchMs = now;
        startRouteSelection(false, failedBase);
    }

    /**
     * false lets the WebView load the URL itself, true means it was handed off; http and https
     * stay inside only for internal hosts, and any other scheme goes to an ACTION_VIEW activity.
     */
    private boolean handleCustomUrl(Uri uri) {
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        if (scheme == null) {
            return false;
        }
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            if (isInternalHost(uri.getHost())) {
                return false;
            }
            openExternalUrlInBrowser(uri);
            return true;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Clearing component and selector leaves resolution to the browsable-category match
            // alone.
            intent.setComponent(null);
            intent.setSelector(null);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception ignored) {
            // ignore unresolved scheme
        }
        // true is returned even when no app handles the scheme, so the WebView never tries to load
        // it.
        return true;
    }

    private boolean isInternalHost(String host) {
        if (TextUtils.isEmpty(host)) {
            return true;
        }
        String lower = host.toLowerCase();
        if (!TextUtils.isEmpty(activeBaseUrl)) {
            String activeHost = Uri.parse(activeBaseUrl).getHost();
            if (!TextUtils.isEmpty(activeHost) && lower.equals(activeHost.toLowerCase())) {
                return true;
            }
        }
        for (String route : RouteManager.getRoutePool(this)) {
            String routeHost = Uri.parse(route).getHost();
            if (TextUtils.isEmpty(routeHost)) {
                continue;
            }
            String normalizedRoute = routeHost.toLowerCase();
            if (lower.equals(normalizedRoute) || lower.equals("www." + normalizedRoute)) {
                return true;
            }
        }
        return "console.site-a.example".equals(lower)
                || "client.site-a.example".equals(lower)
                || "edge.site-b.example".equals(lower);
    }

    /**
     * When no activity can take the link, the exception path copies it to the clipboard instead.
     */
    private void openExternalUrlInBrowser(Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            copyLinkFallback(uri.toString());
        }
    }

    /**
     * Clipboard errors are swallowed and the toast is shown either way.
     */
    private void copyLinkFallback(String link) {
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (cm != null) {
                ClipData clip = ClipData.newPlainText("external_link", link);
                cm.setPrimaryClip(clip);
            }
        } catch (Exception ignored) {
            // ignore clipboard fallback error
        }
        Toast.makeText(this, "打开失败，链接已复制请前往浏览器打开", Toast.LENGTH_LONG).show();
    }

    /**
     * From API 33 one media permission is asked, video when pendingVideoOnly and images otherwise;
     * earlier versions ask READ_EXTERNAL_STORAGE.
     */
    private String[] requiredMediaPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            String perm = pendingVideoOnly
                    ? Manifest.permission.READ_MEDIA_VIDEO
                    : Manifest.permission.READ_MEDIA_IMAGES;
            return new String[]{perm};
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    private boolean hasMediaPermission() {
        // Below API 23 permissions are granted at install time, so no runtime check is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        String[] perms = requiredMediaPermissions();
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void requestMediaPermission() {
        ActivityCompat.requestPermissions(this, requiredMediaPermissions(), REQ_STORAGE_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any answer to the storage request opens the chooser while a callback is pending, without
        // reading grantResults; for audio, an empty result array counts as denied.
        if (requestCode == REQ_STORAGE_PERMISSION && mUploadMessage != null) {
            launchFileChooser();
        } else if (requestCode == AgoraVoiceBridge.REQ_AUDIO_PERMISSION && agoraVoiceBridge != null) {
            agoraVoiceBridge.onPermissionResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    private void launchFileChooser() {
        try {
            if (pendingVideoOnly) {
                Intent videoIntent = new Intent(Intent.ACTION_GET_CONTENT);
                videoIntent.addCategory(Intent.CATEGORY_OPENABLE);
                videoIntent.setType("video/*");

                List<Intent> extraIntents = new ArrayList<>();
                Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                gallery.setType("video/*");
                if (gallery.resolveActivity(getPackageManager()) != null) {
                    extraIntents.add(gallery);
                }

                Intent chooser = Intent.createChooser(videoIntent, "选择视频");
                if (!extraIntents.isEmpty()) {
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents.toArray(new Intent[0]));
                }
                startActivityForResult(chooser, REQ_FILE_CHOOSER);
                return;
            }

            Intent intentContent = new Intent(Intent.ACTION_GET_CONTENT);
            intentContent.addCategory(Intent.CATEGORY_OPENABLE);
            intentContent.setType("image/*");
            // Multiple selection is offered only in the image chooser, and only when the page
            // asked for it.
            if (pendingAllowMultiple) {
                intentContent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }

            List<Intent> extraIntents = new ArrayList<>();
            // The camera appears as an extra chooser entry only when an app can handle the
            // capture.
            Intent camera = buildCameraIntent();
            if (camera != null) {
                extraIntents.add(camera);
            }

            Intent chooser = Intent.createChooser(intentContent, "选择图片");
            if (!extraIntents.isEmpty()) {
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents.toArray(new Intent[0]));
            }
            startActivityForResult(chooser, REQ_FILE_CHOOSER);
        } catch (Exception e) {
            Toast.makeText(this, pendingVideoOnly ? "无法打开视频选择器" : "无法打开图片选择器", Toast.LENGTH_SHORT).show();
            // If no chooser can start, the page is answered with null so it is not left waiting.
            clearPendingFileCallback();
        }
    }

    /**
     * Makes camera_cache/cam_<millis>.jpg, shares it with the camera through FileProvider with
     * read and write grants, and records it in cameraOutputFile; returns null when the folder
     * can't be made, an exception occurs or no camera app resolves.
     */
    private Intent buildCameraIntent() {
        try {
            File dir = new File(getCacheDir(), "camera_cache");
            if (!dir.exists() && !dir.mkdirs()) {
                return null;
            }
            File outputFile = new File(dir, "cam_" + System.currentTimeMillis() + ".jpg");
            cameraOutputFile = outputFile;
            Uri outputUri = FileProvider.getUriForFile(this, "com.dravabex.shequ.v2.fileprovider", outputFile);
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            camera.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
            camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            if (camera.resolveActivity(getPackageManager()) != null) {
                return camera;
            }
        } catch (Exception ignored) {
            cameraOutputFile = null;
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_FILE_CHOOSER) {
            return;
        }
        // The callback is moved to a local and the field cleared first, so the async copy answers
        // this request even if a new chooser reuses the field.
        final ValueCallback<Uri[]> callback = mUploadMessage;
        mUploadMessage = null;
        if (callback == null) {
            return;
        }
        if (resultCode != RESULT_OK) {
            callback.onReceiveValue(null);
            return;
        }

        final List<Uri> sourceUris = new ArrayList<>();
        if (data != null) {
            // 优先读取 ClipData
            ClipData clipData = data.getClipData();
            // Multiple picks arrive as ClipData and single ones as data, with the data string as
            // last fallback; only the first non-empty source is used.
            if (clipData != null && clipData.getItemCount() > 0) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    Uri u = clipData.getItemAt(i).getUri();
                    if (u != null) {
                        sourceUris.add(u);
                    }
                }
            } else if (data.getData() != null) {
                sourceUris.add(data.getData());
            } else if (!TextUtils.isEmpty(data.getDataString())) {
                sourceUris.add(Uri.parse(data.getDataString()));
            }
        }

        // The camera file is used only when the picker returned no URIs, since it stays set even
        // after a gallery item is chosen.
        final File capturedFile = cameraOutputFile;
        cameraOutputFile = null;

        // 无数据也无拍摄结果 → 提示
        if (sourceUris.isEmpty() && capturedFile == null) {
            Toast.makeText(this, "未获取到所选文件，请换一个相册或文件管理器重试", Toast.LENGTH_SHORT).show();
            callback.onReceiveValue(null);
            return;
        }

        if (!sourceUris.isEmpty()) {
            Toast.makeText(this, "正在准备发送，请稍候...", Toast.LENGTH_SHORT).show();
        }

        // 异步拷贝文件，避免阻塞 UI 线程
        fileCopyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Each source is copied with its list index; failed or empty copies are dropped,
                // so three picks with one unreadable yield two URIs.
                final List<Uri> resolved = new ArrayList<>();
                if (!sourceUris.isEmpty()) {
                    for (int i = 0; i < sourceUris.size(); i++) {
                        File copied = copyUriToCacheFile(sourceUris.get(i), i);
                        if (copied != null && copied.length() > 0) {
                            resolved.add(Uri.fromFile(copied));
                        }
                    }
                } else if (capturedFile != null && capturedFile.exists() && capturedFile.length() > 0) {
                    // 相机拍摄的文件直接使用
                    resolved.add(Uri.fromFile(capturedFile));
                }

                // The callback is answered on the UI thread; an empty result becomes null with a
                // toast.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (resolved.isEmpty()) {
                            Toast.makeText(MainActivity.this, "未能读取所选文件，请重试", Toast.LENGTH_SHORT).show();
                            callback.onReceiveValue(null);
                        } else {
                            callback.onReceiveValue(resolved.toArray(new Uri[0]));
                        }
                    }
                });
            }
        });
    }

    /**
     * 将 URI 的文件流写入 App 私有缓存目录，返回缓存文件。
     */
    private File copyUriToCacheFile(Uri uri, int index) {
        // The extension starts as jpg, becomes mp4 for a video/ MIME type, then takes
        // MimeTypeMap's mapping when one exists; without a MIME type it comes from the display
        // name or path, so display name clip.MOV gives mov.
        ContentResolver resolver = getContentResolver();
        File cacheDir = new File(getCacheDir(), "upload_cache");
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            return null;
        }

        // 解析原始文件扩展名
        String mime = resolver.getType(uri);
        String ext = "jpg";
        if (!TextUtils.isEmpty(mime) && mime.toLowerCase().startsWith("video/")) {
            ext = "mp4";
        }
        if (!TextUtils.isEmpty(mime)) {
            String fromMime = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
            if (!TextUtils.isEmpty(fromMime)) {
                ext = fromMime;
            }
        } else {
            // 尝试从显示名或 URI 路径提取扩展名
            String fromUri = extractExtensionFromUri(resolver, uri);
            if (!TextUtils.isEmpty(fromUri)) {
                ext = fromUri;
            }
        }

        long ts = System.currentTimeMillis();
        // Timestamp plus index keeps names in one batch distinct, such as u_<ms>_0.jpg and
        // u_<ms>_1.png.
        File outFile = new File(cacheDir, "u_" + ts + "_" + index + "." + ext);

        // 不读取指向本应用私有数据目录的 file:// URI
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            // A file URI whose canonical path lies under the app's data directory yields null, as
            // does a path that can't be resolved; the trailing separator keeps a sibling folder
            // sharing the prefix from matching.
            try {
                String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath() + File.separator;
                if (new File(uri.getPath()).getCanonicalPath().startsWith(dataDir)) {
                    return null;
                }
            } catch (Exception e) {
                return null;
            }
        }

        // Content is copied in 64 KiB chunks; a null stream returns null, and any exception
        // deletes the partial output before returning null.
        try (InputStream in = resolver.openInputStream(uri);
             FileOutputStream out = new FileOutputStream(outFile)) {
            if (in == null) {
                return null;
            }
            byte[] buf = new byte[65536];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.flush();
        } catch (Exception ignored) {
            if (outFile.exists()) {
                outFile.delete();
            }
            return null;
        }

        // 扩展名不是 mp4/mov/m4v 但内容为 ISO BMFF 视频时，改为 .mp4
        if (!"mp4".equalsIgnoreCase(ext) && !"mov".equalsIgnoreCase(ext) && !"m4v".equalsIgnoreCase(ext)) {
            if (isIsoBmffVideoFile(outFile)) {
                File renamed = new File(cacheDir, "u_" + ts + "_" + index + ".mp4");
                if (outFile.renameTo(renamed)) {
                    return renamed;
                }
            }
        }
        return outFile;
    }

    /**
     * 从 content:// URI 提取文件扩展名（通过 DISPLAY_NAME 或路径）
     */
    private String extractExtensionFromUri(ContentResolver resolver, Uri uri) {
        // The display name is tried first, then the URI path; text after the last dot is used only
        // when that dot is neither first nor last, so a.jpeg gives jpeg while .hidden and name.
        // give nothing; path extensions over five characters are rejected.
        try (Cursor cursor = resolver.query(uri,
                new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                if (!TextUtils.isEmpty(name)) {
                    int dot = name.lastIndexOf('.');
                    if (dot > 0 && dot < name.length() - 1) {
                        return name.substring(dot + 1).toLowerCase();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        String path = uri.getPath();
        if (!TextUtils.isEmpty(path)) {
            int dot = path.lastIndexOf('.');
            if (dot > 0 && dot < path.length() - 1) {
                String ext = path.substring(dot + 1).toLowerCase();
                if (ext.length() <= 5) {
                    return ext;
                }
            }
        }
        return null;
    }

    /**
     * 检查文件头是否为 mp4/mov（ISO BMFF 格式）
     */
    private boolean isIsoBmffVideoFile(File file) {
        // A single read is used; fewer than 12 bytes, or any read error, gives false.
        byte[] buf = new byte[12];
        try (FileInputStream in = new FileInputStream(file)) {
            int len = in.read(buf);
            if (len < 12) {
                return false;
            }
            // ftyp 标记位于第 4-7 字节
            return buf[4] == 'f' && buf[5] == 't' && buf[6] == 'y' && buf[7] == 'p';
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 清理旧的上传缓存文件（超过 24 小时的文件）
     */
    private void cleanupOldUploadCache() {
        // Runs on the copy executor; missing folders list as null and are skipped, and files whose
        // last-modified time is before the cutoff are deleted, with failures ignored.
        fileCopyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                long cutoff = System.currentTimeMillis() - 86400000L; // 24h
                String[] dirs = {"upload_cache", "camera_cache"};
                for (String dirName : dirs) {
                    File dir = new File(getCacheDir(), dirName);
                    File[] files = dir.listFiles();
                    if (files == null) {
                        continue;
                    }
                    for (File f : files) {
                        if (f.lastModified() < cutoff) {
                            f.delete();
                        }
                    }
                }
            }
        });
    }

    /**
     * Answering null tells the page the chooser was cancelled; clearing the field keeps it from
     * being answered twice.
     */
    private void clearPendingFileCallback() {
        if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(null);
            mUploadMessage = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes first to an expanded meeting UI, then WebView history, then exits on a second
        // press within 2000 ms; presses at t and t+1500 exit, while t and t+2500 only show the
        // toast again.
        if (agoraVoiceBridge != null && agoraVoiceBridge.isMeetingUiExpanded()) {
            agoraVoiceBridge.notifyBackPressed();
            return;
        }
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }

        long now = System.currentTimeMillis();
        if (now - lastBackPressMs < 2000L) {
            super.onBackPressed();
            return;
        }
        lastBackPressMs = now;
        Toast.makeText(this, "再按一次退出应用", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        // The pending chooser is answered before the WebView is destroyed; shutdown stops new
        // executor work while already queued copies still run.
        clearPendingFileCallback();
        if (agoraVoiceBridge != null) {
            agoraVoiceBridge.destroy();
        }
        if (webView != null) {
            webView.destroy();
        }
        fileCopyExecutor.shutdown();
        super.onDestroy();
    }
}
