/*
 * Test helper: MainActivity started as the launcher starts it, and the page's navigation as the
 * WebView would report it.
 */
package com.zenneren.chat;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

final class Portal {
    static final String HOME = "https://portal.example/";

    static ActivityController<MainActivity> start() {
        return Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().windowFocusChanged(true);
    }

    static WebView web(MainActivity activity) { return activity.findViewById(R.id.webView); }

    static Object bridge(MainActivity activity, String name) {
        return shadowOf(web(activity)).getJavascriptInterface(name);
    }

    /** The page navigates to url; true when the app kept the WebView from loading it. */
    static boolean navigate(MainActivity activity, String url) {
        return shadowOf(web(activity)).getWebViewClient().shouldOverrideUrlLoading(web(activity), request(url));
    }

    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
