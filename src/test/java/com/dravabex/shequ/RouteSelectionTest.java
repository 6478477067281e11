package com.dravabex.shequ;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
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
        assertEquals("正在检测最佳线路...", status.getText().toString());

        WebView webView = activity.findViewById(R.id.webView);
        LoopbackSite.idleUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        assertEquals(site.base + "/im", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.routeOverlay).getVisibility());
        SharedPreferences prefs = activity.getSharedPreferences("shuzi_routes", Context.MODE_PRIVATE);
        assertEquals(site.base, prefs.getString("last_ok_base_url", null));
        assertEquals(Arrays.asList(site.base, "https://mirror.example"), RouteManager.getRoutePool(activity).subList(0, 2));
    }
}
