package com.zenneren.chat;

import static com.zenneren.chat.Portal.HOME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    @Test public void signsInThroughTheBrowserOnce() {
        ActivityController<MainActivity> controller = Portal.start();
        MainActivity activity = controller.get();
        assertTrue(Portal.navigate(activity, HOME + "app/auth?next=chat"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String request = browser.getData().getQueryParameter("request");
        assertTrue(request.matches("[a-f0-9]{32}"));
        assertEquals(HOME + "app/auth?next=chat&request=" + request, browser.getDataString());

        String query = "request=" + request + "&token=" + "5e".repeat(32);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("zenneren-auth://complete?" + query));
        controller.newIntent(link);
        assertEquals(HOME + "app/auth/complete?" + query, shadowOf(Portal.web(activity)).getLastLoadedUrl());
        Portal.web(activity).loadUrl(HOME);
        controller.newIntent(link);
        assertEquals(HOME, shadowOf(Portal.web(activity)).getLastLoadedUrl());
    }
}
