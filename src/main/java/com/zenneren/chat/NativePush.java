/*
 * Push on the device: shows accepted messages as notifications whose tap opens their portal path,
 * and exposes a JavaScript object named ZennerenPush through which internal pages read the push
 * token, bind the signed-in user and switch push on or off. A new token is announced to the page
 * with the zenneren:push-registered event.
 */
package com.zenneren.chat;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

final class NativePush {
    private static final String CHANNEL = "zenneren_push";
    private final Activity activity; private final WebView view; private final UrlPolicy policy;
    private final SharedPreferences settings;

    private final BroadcastReceiver registered = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            view.evaluateJavascript("document.dispatchEvent(new Event('zenneren:push-registered'))", null);
        }
    };

    NativePush(Activity activity, WebView view, UrlPolicy policy) {
        this.activity = activity; this.view = view; this.policy = policy;
        settings = activity.getSharedPreferences("zenneren-push", Activity.MODE_PRIVATE);
        IntentFilter filter = new IntentFilter("com.zenneren.chat.PUSH_REGISTERED");
        if (Build.VERSION.SDK_INT >= 33) activity.registerReceiver(registered, filter, Context.RECEIVER_NOT_EXPORTED);
        else activity.registerReceiver(registered, filter);
        view.addJavascriptInterface(new Bridge(), "ZennerenPush");
    }

    void close() {
        activity.unregisterReceiver(registered);
        view.removeJavascriptInterface("ZennerenPush");
    }

    static void notify(Context context, String title, String body, String path, String eventId) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager.getNotificationChannel(CHANNEL) == null)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Повідомлення Вулика", NotificationManager.IMPORTANCE_DEFAULT));
        Intent open = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .setData(Uri.parse(context.getString(R.string.home_url) + path.substring(1)));
        manager.notify(eventId, 0, new Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification).setContentTitle(title).setContentText(body).setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
            .build());
    }

    public final class Bridge {
        @JavascriptInterface public String token() { return settings.getString("fid", ""); }

        @JavascriptInterface public void bind(String user, String binding) {
            activity.runOnUiThread(() -> {
                if (!policy.isInternal(view.getUrl())) return;
                try {
                    settings.edit().putLong("user", Long.parseLong(user)).putString("binding", binding).apply();
                } catch (NumberFormatException ignored) {}
            });
        }

        @JavascriptInterface public void setEnabled(boolean value) {
            activity.runOnUiThread(() -> {
                if (policy.isInternal(view.getUrl())) settings.edit().putBoolean("enabled", value).apply();
            });
        }
    }
}
