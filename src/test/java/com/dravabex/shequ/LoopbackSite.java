package com.dravabex.shequ;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The IM site's route during tests: HTTPS on 127.0.0.1 with a certificate that the app trusts,
 * serving /app_version.json and /im. Every other host is sent to a closed loopback port, so the
 * routes named in BuildConfig fail at once and are never looked up.
 */
final class LoopbackSite {

    final HttpsServer server;
    final String base;
    /**
     * Tests change status and versionJson on the test thread while the server's handler thread
     * reads them, hence volatile. status applies to every path, so 404 fails both the version file
     * and the page.
     */
    volatile int status = 200;
    volatile String versionJson = "{\"versionCode\":9}";

    LoopbackSite() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(LoopbackSite.class.getResourceAsStream("/loopback.p12"), password);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trust comes from the same keystore, so the certificate the server presents is accepted
        // by connections that use the default factory.
        trust.init(keyStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        // Only HttpsURLConnection instances created after this call pick up the factory, which is
        // why tests build the site before launching the activity.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // The match is on the literal host string, so even "localhost" is sent to the
                // closed port.
                return "127.0.0.1".equals(uri.getHost()) ? Collections.singletonList(Proxy.NO_PROXY)
                        : Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            // Nothing is retried or recorded here, so a failed connection simply fails for its
            // caller.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // Port 0 lets the system pick a free port, which is read back for base. A backlog of 0
        // means the system default.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            // /app_version.json gets versionJson. Every other path gets an empty HTML page, both
            // with the same status.
            byte[] body = (exchange.getRequestURI().getPath().equals("/app_version.json") ? versionJson : "<html></html>")
                    .getBytes(StandardCharsets.UTF_8);
            // The body length is known in advance, so the response is sent with a fixed length.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "https://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Puts routes into the app's own route cache, as an earlier run would have left them. */
    static void cacheRoutes(String... routes) {
        // commit writes synchronously, so an activity launched right after already sees the
        // routes. They are stored as a JSON array of strings.
        RuntimeEnvironment.getApplication().getSharedPreferences("shuzi_routes", Context.MODE_PRIVATE).edit()
                .putString("cached_routes_json", new JSONArray(Arrays.asList(routes)).toString()).commit();
    }

    /** Starts the activity that the manifest names as the launcher, as Android does. */
    static ActivityController<MainActivity> launch() {
        Context app = RuntimeEnvironment.getApplication();
        // The intent comes from the manifest's launcher entry. setup then drives the activity
        // through create, start and resume.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (!MainActivity.class.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("launcher is " + intent.getComponent());
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** A main-frame request for url, as the WebView hands it to its client. */
    static WebResourceRequest mainFrame(String url) {
        // Only the fields the app's WebViewClient reads matter: a GET on the main frame with a
        // gesture, no redirect and no headers.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    /** Answers the activity's pending permission request the way Android delivers the answer. */
    static void answerPermission(Activity activity, int requestCode, String permission, boolean granted) {
        // The permission is granted before the result is dispatched, so a later
        // checkSelfPermission agrees with the answer.
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        }
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // The "@android:requestPermissions:" tag makes Activity route this result to
        // onRequestPermissionsResult with requestCode. RESULT_OK only carries the names and
        // results.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode,
                Activity.RESULT_OK, answer);
    }

    /** Runs the main looper until done holds, while background threads work. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 25 ms, about 5 seconds. Each sleep gives background threads time,
        // and each idle runs whatever they posted to the main looper. The check after the loop
        // lets a condition met on the last round still pass.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
