/*
 * Each test starts a LoopbackSite, seeds the route cache with its base and launches the activity.
 * launchAndLoad then waits until the WebView has loaded a URL, so route choice is finished before
 * the test touches links or the back key. Startup cleanup is checked on files made before launch.
 * The outline helpers are called directly, with no activity at all.
 */
package com.dravabex.shequ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Region;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.tracing.Trace$$ExternalSyntheticApiModelOutline0;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4, 6, 7 and 14: links, the upload cache, the back key and the API outline helpers. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private LoopbackSite site;

    @Before
    public void startSite() throws Exception {
        site = new LoopbackSite();
        LoopbackSite.cacheRoutes(site.base);
    }

    @After
    public void stopSite() {
        site.server.stop(0);
    }

    /**
     * A non-null last URL means a route has won and its page was loaded.
     */
    private MainActivity launchAndLoad() throws Exception {
        MainActivity activity = LoopbackSite.launch().get();
        WebView webView = activity.findViewById(R.id.webView);
        LoopbackSite.idleUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        return activity;
    }

    @Test
    public void routeHostsStayInsideAndOtherLinksGoToTheBrowserOrTheClipboard() throws Exception {
        MainActivity activity = launchAndLoad();
        WebView webView = activity.findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The site's own base and the two other hosts are kept inside the WebView. "EDGE" is in
        // capitals, so the test expects the host match to ignore case.
        for (String inside : new String[]{site.base + "/im/chat", "https://www.route1.example/a", "https://EDGE.site-b.example/"}) {
            assertFalse(inside, client.shouldOverrideUrlLoading(webView, LoopbackSite.mainFrame(inside)));
        }
        // Links outside the routes, including a non-http scheme, return true and open as
        // ACTION_VIEW with the exact URL.
        for (String outside : new String[]{"https://news.example/p?id=1", "weixin://dl/chat"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, LoopbackSite.mainFrame(outside)));
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(outside, view.getDataString());
        }

        // With checkActivities(true), startActivity throws when nothing resolves. That drives the
        // fallback: the link is copied to the clipboard and a toast is shown, and the call still
        // returns true.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, LoopbackSite.mainFrame("https://news.example/q")));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://news.example/q", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("打开失败，链接已复制请前往浏览器打开", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startupDeletesUploadFilesOlderThanADay() throws Exception {
        long now = System.currentTimeMillis();
        File[] files = {
                new File(app.getCacheDir(), "upload_cache/u_old.jpg"), new File(app.getCacheDir(), "camera_cache/cam_old.jpg"),
                new File(app.getCacheDir(), "upload_cache/u_new.jpg"), new File(app.getCacheDir(), "camera_cache/cam_new.jpg")};
        for (int i = 0; i < files.length; i++) {
            files[i].getParentFile().mkdirs();
            files[i].createNewFile();
            // i below 2 gives an age of 25 hours, the others 23. Each of upload_cache and
            // camera_cache gets one old file and one new file, so the one-day cutoff is checked in
            // both directories.
            files[i].setLastModified(now - (i < 2 ? 25 : 23) * 3600_000L);
        }
        launchAndLoad();
        // Deletion happens after launch and off the test's thread, so the test waits for it.
        LoopbackSite.idleUntil(() -> !files[0].exists() && !files[1].exists());
        assertTrue(files[2].exists() && files[3].exists());
    }

    @Test
    public void backGoesBackInThePageThenAsksBeforeClosing() throws Exception {
        MainActivity activity = launchAndLoad();
        WebView webView = activity.findViewById(R.id.webView);
        // With history, back only calls goBack once.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        shadowOf(webView).setCanGoBack(false);
        // The first press without history only shows the toast. The second press finishes the
        // activity, since no time passes between the presses.
        activity.onBackPressed();
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void outlineHelpersBuildTheirObjectsAndKeepTheCallersArray() {
        EditorInfo editorInfo = new EditorInfo();
        String[] types = {"image/png"};
        // assertSame shows that the helper stores the caller's array itself, not a copy.
        Trace$$ExternalSyntheticApiModelOutline0.m(editorInfo, types);
        assertSame(types, editorInfo.contentMimeTypes);
        assertTrue(Trace$$ExternalSyntheticApiModelOutline0.m() != null);
        // One region-to-view entry gives an object with a region count of 1.
        assertEquals(1, Trace$$ExternalSyntheticApiModelOutline0.m(new HashMap<>(Map.of(new Region(0, 0, 8, 8), new View(app)))).getRegionCount());
    }
}
