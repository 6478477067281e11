/*
 * Checks how MainActivity chooses a route at launch, after a failed check and after a load error.
 * Each test seeds the route cache with a LoopbackSite base, launches the activity, and then
 * watches the status text, the retry button, the overlay and the WebView's last loaded URL. The
 * site's status and version file are changed between steps to make a route fail or pass.
 */
package com.dravabex.shequ;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RouteSelectionTest {

    private LoopbackSite site;

    @Before
    public void startSite() throws Exception {
        site = new LoopbackSite();
    }

    @After
    public void stopSite() {
        site.server.stop(0);
    }

    @Test
    public void startupRacesThePoolLoadsTheWinnerAndKeepsIt() throws Exception {
        site.versionJson = "{\"versionCode\":9,\"routes\":[\"" + site.base + "/\",\"https://Mirror.example\"]}";
        LoopbackSite.cacheRoutes(site.base);
        MainActivity activity = LoopbackSite.launch().get();
        TextView status = activity.findViewById(R.id.routeStatusText);
        // The status text is set during launch, before any network answer.
        assertEquals("正在检测最佳线路...", status.getText().toString());

        WebView webView = activity.findViewById(R.id.webView);
        LoopbackSite.idleUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        // The winning route's page is its base plus "/im".
        assertEquals(site.base + "/im", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.routeOverlay).getVisibility());
        SharedPreferences prefs = activity.getSharedPreferences("shuzi_routes", Context.MODE_PRIVATE);
        // The winner is kept under last_ok_base_url.
        assertEquals(site.base, prefs.getString("last_ok_base_url", null));
        assertEquals(Arrays.asList(site.base, "https://mirror.example"), RouteManager.getRoutePool(activity).subList(0, 2));
    }

    @Test
    public void whenNoRouteAnswersTheRetryButtonStartsANewChoice() throws Exception {
        // 404 applies to every path, so the only route fails its check.
        site.status = 404;
        LoopbackSite.cacheRoutes(site.base);
        MainActivity activity = LoopbackSite.launch().get();
        TextView status = activity.findViewById(R.id.routeStatusText);
        View retry = activity.findViewById(R.id.routeRetryButton);
        LoopbackSite.idleUntil(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals("当前网络或线路暂时不可用，请检查网络后重试", status.getText().toString());

        site.status = 200;
        // A 200 reply with versionCode 0 still ends with the retry button shown, so such a reply
        // does not count as an answer.
        site.versionJson = "{\"versionCode\":0}";
        retry.performClick();
        // A click resets the status at once, before the new check has run.
        assertEquals("正在检测最佳线路...", status.getText().toString());
        LoopbackSite.idleUntil(() -> retry.getVisibility() == View.VISIBLE);

        site.versionJson = "{\"versionCode\":3}";
        retry.performClick();
        WebView webView = activity.findViewById(R.id.webView);
        LoopbackSite.idleUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        assertEquals(site.base + "/im", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.routeOverlay).getVisibility());
    }

    @Test
    public void aRouteThatFailsInUseIsSwitchedOnceThenTheUserIsAsked() throws Exception {
        // Two routes race, and either can win. The test reads which one loaded first, and second
        // is then the other one.
        LoopbackSite other = new LoopbackSite();
        try {
            LoopbackSite.cacheRoutes(site.base, other.base);
            MainActivity activity = LoopbackSite.launch().get();
            WebView webView = activity.findViewById(R.id.webView);
            LoopbackSite.idleUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
            String first = shadowOf(webView).getLastLoadedUrl();
            String second = first.equals(site.base + "/im") ? other.base + "/im" : site.base + "/im";

            WebResourceError refused = new WebResourceError() {
                public int getErrorCode() {
                    return WebViewClient.ERROR_CONNECT;
                }

                public CharSequence getDescription() {
                    return "net::ERR_CONNECTION_REFUSED";
                }
            };
            WebViewClient client = shadowOf(webView).getWebViewClient();
            client.onReceivedError(webView, LoopbackSite.mainFrame(first), refused);
            // One refused main-frame load switches to the other route.
            LoopbackSite.idleUntil(() -> !first.equals(shadowOf(webView).getLastLoadedUrl()));
            assertEquals(second, shadowOf(webView).getLastLoadedUrl());

            // A second failure does not switch again. The message and the retry button appear at
            // once, without pumping the looper.
            client.onReceivedError(webView, LoopbackSite.mainFrame(second), refused);
            TextView status = activity.findViewById(R.id.routeStatusText);
            assertEquals("当前线路连接中断，请点击重试", status.getText().toString());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.routeRetryButton).getVisibility());
        } finally {
            // @After only stops site, so the second server is stopped here.
            other.server.stop(0);
        }
    }
}
