/*
 * Runs the push path under Robolectric. The messaging service receives a token intent and message
 * intents, and the ZennerenPush bridge reports the token to the page and is bound to a user and a
 * binding. Messages become notifications, and the tap intent of a notification reopens the WebView
 * on the message's path. Each delivery goes through a newly created ZennerenMessagingService, so
 * the binding set through the bridge must outlive any one service instance for later messages to
 * be filtered by it. A second test checks that the notification permission is asked for at start
 * and that a refusal shows a toast.
 */
package com.zenneren.chat;

import static com.zenneren.chat.Portal.HOME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Test public void registersBindsAndShowsMessagesThatOpenTheirPage() {
        ActivityController<MainActivity> controller = Portal.start();
        MainActivity activity = controller.get();
        NativePush.Bridge push = (NativePush.Bridge) Portal.bridge(activity, "ZennerenPush");
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fid-1"));
        // The token's handling is posted to the main looper, and idling runs it before the token
        // and the event are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("fid-1", push.token());
        // The page learns of the token through a dispatched DOM event, which is the last script
        // evaluated in the WebView.
        assertEquals("document.dispatchEvent(new Event('zenneren:push-registered'))", shadowOf(Portal.web(activity)).getLastEvaluatedJavascript());

        // After binding to user 42 and binding b-1, a message carrying both of those values is
        // shown.
        push.bind("42", "b-1");
        deliver(message("42", "b-1", "e1"));
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // The notification is found under the message's event id as its tag, with id 0.
        Notification shown = shadowOf(notifications).getNotification("e1", 0);
        assertEquals("Привіт", shown.extras.getString(Notification.EXTRA_TITLE));
        // The spaces and newline around the body are trimmed away.
        assertEquals("Як справи?", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        // Passing the tap intent back as a new intent loads the home URL plus the message path
        // /chat/7.
        controller.newIntent(tap);
        assertEquals(HOME + "chat/7", shadowOf(Portal.web(activity)).getLastLoadedUrl());
        // Opened cold from the notification, then recreated: the saved page stays, nothing loads over it.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().recreate().get();
        assertNull(shadowOf(Portal.web(opened)).getLastLoadedUrl());

        // A wrong user, a wrong binding and a message sent after disabling are all dropped, so
        // only e1 is left shown.
        deliver(message("43", "b-1", "e2"));
        deliver(message("42", "b-2", "e3"));
        push.setEnabled(false);
        deliver(message("42", "b-1", "e4"));
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test public void aRefusedNotificationPermissionIsExplained() {
        MainActivity activity = Portal.start().get();
        // Starting the activity alone puts POST_NOTIFICATIONS among the last requested
        // permissions.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.POST_NOTIFICATIONS));
        // The refusal is fed back by hand with request code 1, as the system would report it.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.push_android_permission), ShadowToast.getTextOfLatestToast());
    }

    private static Intent message(String user, String binding, String event) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("user_id", user).putExtra("binding", binding)
            .putExtra("title", "Привіт").putExtra("body", " Як справи?\n").putExtra("path", "/chat/7").putExtra("event_id", event);
    }

    // Firebase hands the intent that Google Play services delivered to the app's messaging service.
    private static void deliver(Intent intent) {
        // A new service is built and created for each intent.
        Robolectric.buildService(ZennerenMessagingService.class).create().get().handleIntent(intent);
    }
}
