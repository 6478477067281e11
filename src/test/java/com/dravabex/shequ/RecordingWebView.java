/*
 * A Robolectric shadow for WebView, installed with @Config(shadows = ...), that keeps every script
 * passed to evaluateJavascript in call order before handing it to ShadowWebView. Tests read the
 * list through Shadow.extract. A copy-on-write list lets them stream it while the app keeps
 * adding.
 */
package com.dravabex.shequ;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every script that the app evaluates in the page, where Robolectric keeps the last. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

    final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        // Calling super keeps ShadowWebView's own bookkeeping and callback handling.
        super.evaluateJavascript(script, callback);
    }
}
