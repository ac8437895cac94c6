/*
 * Drives MainActivity under Robolectric with native graphics and checks it through its views and
 * the WebView's shadow. It covers which navigations the WebViewClient lets the WebView load, hands
 * to a VIEW intent or stops, how page start, load errors, retry and fullscreen video change the
 * layout, how the status strip shows battery and network, and how window insets place the strip
 * and the content. Each test starts its own activity through Portal.start, so the launcher intent
 * and window focus match a real launch. Battery and connectivity state are set before that start
 * so the first texts already show them.
 */
package com.zenneren.chat;

import static com.zenneren.chat.Portal.HOME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    @Test public void browsesThePortal() {
        MainActivity activity = Portal.start().get();
        // Drops whatever activities the launch itself started, so the later getNextStartedActivity
        // calls see only what the navigations start.
        shadowOf(activity).clearNextStartedActivities();
        WebView web = Portal.web(activity);
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());

        // A path on the home host returns false, so the WebView loads it itself.
        assertFalse(Portal.navigate(activity, HOME + "chat/7"));
        // A link to another https host is stopped and handed on as a VIEW intent carrying the same
        // URL.
        assertTrue(Portal.navigate(activity, "https://news.example/a"));
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://news.example/a", external.getDataString());
        // file: and intent: URLs are stopped too, and the null check after them shows that neither
        // one started an activity.
        assertTrue(Portal.navigate(activity, "file:///sdcard/a.html"));
        assertTrue(Portal.navigate(activity, "intent://scan#Intent;scheme=zxing;end"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        WebViewClient client = shadowOf(web).getWebViewClient();
        View progress = activity.findViewById(R.id.progressBar), panel = activity.findViewById(R.id.errorPanel);
        // The client's callbacks are called by hand in place of the WebView's own events: a page
        // start shows the progress bar, and a main-frame error shows the error panel with the
        // network text.
        client.onPageStarted(web, HOME, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        client.onReceivedError(web, Portal.request(HOME), null);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(activity.getString(R.string.network_error), ((TextView) activity.findViewById(R.id.errorText)).getText().toString());
        // Retry hides the panel and reloads exactly once, as counted by the shadow's reload
        // counter.
        activity.findViewById(R.id.retryButton).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // A one-element array lets the lambda set a flag that the test reads after the callback
        // has run.
        boolean[] hidden = {false};
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // Showing a custom view puts it into the fullscreen container, and hiding it must call the
        // callback that was passed in.
        chrome.onShowCustomView(new View(activity), () -> hidden[0] = true);
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.fullscreenContainer)).getChildCount());
        chrome.onHideCustomView();
        assertTrue(hidden[0]);
    }

    @Test public void showsBatteryAndNetwork() {
        Application app = RuntimeEnvironment.getApplication();
        // The sticky broadcast and the capabilities are in place before the start, so the first
        // reads give 15 percent discharging and validated Wi‑Fi.
        app.sendStickyBroadcast(battery(15, BatteryManager.BATTERY_STATUS_DISCHARGING));
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Wi‑Fi transport with the validated capability is attached to the active network, which
        // makes the connection text read Wi‑Fi.
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);

        MainActivity activity = Portal.start().get();
        TextView battery = activity.findViewById(R.id.batteryStatus), network = activity.findViewById(R.id.connectionStatus);
        assertEquals("15%", battery.getText().toString());
        // The icon's colour follows the battery state: one rgb value at 15 percent discharging and
        // another at 80 percent charging.
        assertEquals(Color.rgb(255, 137, 104), iconColor(battery));
        assertEquals("Wi‑Fi", network.getText().toString());

        app.sendStickyBroadcast(battery(80, BatteryManager.BATTERY_STATUS_CHARGING));
        // The new sticky broadcast reaches the activity through the main looper, so the looper
        // must be idled before the texts change.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("80% · заряджається", battery.getText().toString());
        assertEquals(Color.rgb(247, 227, 152), iconColor(battery));

        // Every registered network callback is told that the active network was lost, which
        // switches the text to the no-network label.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
            callback.onLost(connectivity.getActiveNetwork());
        assertEquals("Немає мережі", network.getText().toString());
    }

    @Test public void keepsTheStripClearOfTheCutoutAndTheContentAboveTheKeyboard() {
        MainActivity activity = Portal.start().get();
        View root = activity.findViewById(R.id.root), strip = activity.findViewById(R.id.deviceStatusBar);
        // The insets are a 48 px bottom system bar, a 300 px keyboard and an 80 px top cutout
        // whose bounding rect spans x 0 to 100.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 0, 0, 48))
            .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300))
            .setInsets(WindowInsets.Type.displayCutout(), Insets.of(0, 80, 0, 0))
            .setDisplayCutout(new DisplayCutout(Insets.of(0, 80, 0, 0), null, new Rect(0, 0, 100, 80), null, null)).build());
        shadowOf(activity.getMainLooper()).idle();
        // The bottom padding of the content is the keyboard's 300, not the system bar's 48.
        assertEquals(300, activity.findViewById(R.id.contentHost).getPaddingBottom());
        // The strip takes the cutout's height of 80 and starts at x 100, just right of the
        // cutout's rect.
        assertEquals(80, strip.getLayoutParams().height);
        assertEquals(100, strip.getLeft());
    }

    /**
     * The scale is 100, so the level reads directly as a percent.
     */
    private static Intent battery(int percent, int status) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, percent)
            .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status);
    }

    // The colour of the battery's terminal cap, at the right edge of the icon.
    private static int iconColor(TextView view) {
        // Index 0 of the relative compound drawables is the icon on the start side.
        Drawable icon = view.getCompoundDrawablesRelative()[0];
        // The icon is drawn at its intrinsic size, and the pixel is read in the last column at
        // half height.
        Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        icon.draw(new Canvas(bitmap));
        return bitmap.getPixel(bitmap.getWidth() - 1, bitmap.getHeight() / 2);
    }
}
