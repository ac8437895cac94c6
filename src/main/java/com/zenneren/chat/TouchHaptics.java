/*
 * Gives haptic feedback for taps in the WebView and in dialog buttons, gated by the "enabled" flag
 * in the zenneren-touch preferences, which defaults to true. The WebView touch listener records
 * each release or cancel in a TouchGate. Page script calls the ZennerenTouch bridge. Its pulse
 * posts pulseBeforeAction to the UI thread, which vibrates only for a recent, unconsumed release
 * while trusted() holds. setEnabled changes the flag under stricter conditions. close removes the
 * listener and the bridge.
 */
package com.zenneren.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;

final class TouchHaptics {
  private final Activity activity;
  private final WebView webView;
  private final UrlPolicy policy;
  private final SharedPreferences preferences;
  private final TouchGate gate = new TouchGate();

  TouchHaptics(Activity activity, WebView webView, UrlPolicy policy) {
    this.activity = activity;
    this.webView = webView;
    this.policy = policy;
    preferences = activity.getSharedPreferences("zenneren-touch", Activity.MODE_PRIVATE);
    webView.setHapticFeedbackEnabled(true);
    webView.setOnTouchListener((view, event) -> {
      if (event.getActionMasked() == MotionEvent.ACTION_UP)
        gate.released(SystemClock.uptimeMillis());
      else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL)
        gate.cancel();
      // Returning false leaves the touch to the WebView's normal handling.
      return false;
    });
    webView.addJavascriptInterface(new Bridge(), "ZennerenTouch");
  }

  private boolean trusted() {
    // Requires window focus, an activity that is not finishing, and a current page URL that
    // UrlPolicy counts as internal.
    return activity.hasWindowFocus() && !activity.isFinishing() && policy.isInternal(webView.getUrl());
  }

  void pulseBeforeAction() {
    // gate.pulse consumes the release, so repeated bridge calls after one tap vibrate only once.
    if (trusted() && preferences.getBoolean("enabled", true) && gate.pulse(SystemClock.uptimeMillis()))
      webView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
  }

  static AlertDialog show(Activity activity, AlertDialog.Builder builder) {
    AlertDialog dialog = builder.create();
    // The dialog is shown first because AlertDialog creates its buttons when it is first shown.
    // Walking the decor view before that would find none.
    dialog.show();
    attachDialog(activity, dialog);
    return dialog;
  }

  static void attachDialog(Activity activity, Dialog dialog) {
    if (dialog.getWindow() != null)
      attachButtons(activity, dialog.getWindow().getDecorView());
  }

  private static void attachButtons(Activity activity, View view) {
    if (view instanceof Button) {
      view.setOnTouchListener((target, event) -> {
        // Vibrates only when the finger lifts inside the button bounds, so dragging off a button
        // gives no feedback. The preference is read on every touch, so a change also affects
        // dialogs that are already open.
        if (event.getActionMasked() == MotionEvent.ACTION_UP
            && event.getX() >= 0 && event.getY() >= 0 && event.getX() < target.getWidth() && event.getY() < target.getHeight()
            && activity.getSharedPreferences("zenneren-touch", Activity.MODE_PRIVATE).getBoolean("enabled", true))
          target.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        return false;
      });
    }
    // Recurses through the whole view tree so that nested buttons get a listener too.
    if (view instanceof ViewGroup group) {
      for (int index = 0; index < group.getChildCount(); index++)
        attachButtons(activity, group.getChildAt(index));
    }
  }

  void close() {
    gate.cancel();
    webView.removeJavascriptInterface("ZennerenTouch");
    webView.setOnTouchListener(null);
  }

  public final class Bridge {
    @JavascriptInterface
    public boolean enabled() {
      return preferences.getBoolean("enabled", true);
    }

    @JavascriptInterface
    public void pulse() {
      // JavascriptInterface methods are not called on the UI thread. The work is posted there
      // because WebView methods such as getUrl must run on that thread.
      activity.runOnUiThread(TouchHaptics.this::pulseBeforeAction);
    }

    @JavascriptInterface
    public void setEnabled(boolean value) {
      activity.runOnUiThread(() -> {
        String url = webView.getUrl();
        // The flag changes only from a page whose path is exactly /app/settings, and only soon
        // after a real touch release.
        if (!trusted() || !gate.recent(SystemClock.uptimeMillis()) || url == null
            || !"/app/settings".equals(Uri.parse(url).getPath()))
          return;
        preferences.edit().putBoolean("enabled", value).apply();
        // Signals the page so it can read the new value back through enabled().
        webView.evaluateJavascript(
            "document.dispatchEvent(new Event('zenneren:native-settings'))", null);
      });
    }
  }
}
