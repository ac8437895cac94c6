/*
 * Exposes a JavaScript object named ZennerenAudio in the WebView that lets page scripts read playback
 * state and send JSON commands to AudioPlaybackService. Each command runs on the UI thread and is
 * dropped unless the activity is not finishing and UrlPolicy accepts the current page as internal.
 */
package com.zenneren.chat;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import org.json.JSONObject;

final class NativeAudio {
    private final Activity activity; private final WebView view; private final UrlPolicy policy;
    NativeAudio(Activity activity, WebView view, UrlPolicy policy) {
        this.activity = activity; this.view = view; this.policy = policy;
        view.addJavascriptInterface(new Bridge(), "ZennerenAudio");
    }
    void close() { view.removeJavascriptInterface("ZennerenAudio"); }
    public final class Bridge {
        @JavascriptInterface public int version() { return 1; }
        @JavascriptInterface public String state() { return AudioPlaybackService.snapshot; }
        @JavascriptInterface public void command(String value) {
            // Null or oversized commands are dropped before hopping to the UI thread, where
            // WebView.getUrl must be read.
            if (value != null && value.length() <= 12_000) activity.runOnUiThread(() -> {
                if (!activity.isFinishing() && policy.isInternal(view.getUrl())) try {
                    JSONObject command = new JSONObject(value);
                    boolean start = command.optString("op").equals("play") || command.optString("op").equals("resume");
                    // Starting playback requires the window to have focus.
                    if (start && !activity.hasWindowFocus()) return;
                    // Only play carries a new source, so only play is checked against an
                    // AudioPolicy built from the home URL.
                    if (command.optString("op").equals("play") && !new AudioPolicy(activity.getString(R.string.home_url)).allows(command.optString("kind"), command.optString("url"))) return;
                    Intent intent = new Intent(activity, AudioPlaybackService.class).setAction(AudioPlaybackService.COMMAND).putExtra("command", value);
                    // play and resume start a foreground service; other commands are sent only
                    // while the service is already running, so they never start it.
                    if (start) activity.startForegroundService(intent);
                    else if (AudioPlaybackService.running) activity.startService(intent);
                } catch (Exception error) {
                    Toast.makeText(activity, "Не вдалося запустити аудіоплеєр", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
