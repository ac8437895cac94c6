/*
 * Handles Firebase messaging. A new token is stored as "fid" in the zenneren-push preferences and
 * announced with a broadcast. An incoming data message becomes a notification only if
 * PushPolicy.accepts it against the stored enabled flag, user and binding.
 */
package com.zenneren.chat;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public final class ZennerenMessagingService extends FirebaseMessagingService {
  @Override
  public void onNewToken(String token) {
    getSharedPreferences("zenneren-push", MODE_PRIVATE).edit().putString("fid", token).apply();
    // setPackage limits this broadcast to this app's own receivers.
    sendBroadcast(new Intent("com.zenneren.chat.PUSH_REGISTERED").setPackage(getPackageName()));
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    Map<String, String> data = message.getData();
    SharedPreferences settings = getSharedPreferences("zenneren-push", MODE_PRIVATE);
    if (!PushPolicy.accepts(settings.getBoolean("enabled", true), settings.getLong("user", 0),
        settings.getString("binding", ""), data.get("user_id"), data.get("binding")))
      return;
    // Title and body go through PushPolicy.text with fixed fallback texts and the limits 100 and
    // 240. The path goes through PushPolicy.path, and event_id is passed unchanged.
    NativePush.notify(this, PushPolicy.text(data.get("title"), "Вулик", 100),
        PushPolicy.text(data.get("body"), "Є нове повідомлення", 240),
        PushPolicy.path(data.get("path")), data.get("event_id"));
  }
}
