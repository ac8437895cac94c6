/*
 * Stand-in for Firebase Cloud Messaging's service base class, which can't be had here. The real
 * library delivers tokens and messages from Google's servers; this one takes them from start
 * intents: MESSAGING_EVENT carries the message data as string extras, NEW_TOKEN the token in the
 * "token" extra. Each start is handled once and then stopped.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public abstract class FirebaseMessagingService extends Service {
    public void onRegistered(String token) {}

    public void onMessageReceived(RemoteMessage message) {}

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if ("com.google.firebase.MESSAGING_EVENT".equals(action)) {
            Map<String, String> data = new HashMap<>();
            Bundle extras = intent.getExtras();
            if (extras != null) for (String key : extras.keySet())
                if (extras.get(key) instanceof String value) data.put(key, value);
            onMessageReceived(new RemoteMessage(data));
        } else if ("com.google.firebase.messaging.NEW_TOKEN".equals(action)) {
            onRegistered(intent.getStringExtra("token"));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
