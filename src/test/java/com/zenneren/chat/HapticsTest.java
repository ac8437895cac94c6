package com.zenneren.chat;

import static com.zenneren.chat.Portal.HOME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HapticsTest {
    @Test public void pulsesOncePerTouch() {
        MainActivity activity = Portal.start().get();
        WebView web = Portal.web(activity);
        TouchHaptics.Bridge touch = (TouchHaptics.Bridge) Portal.bridge(activity, "ZennerenTouch");
        touch.pulse();
        assertNotEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(web).lastHapticFeedbackPerformed());
        tap(web);
        touch.pulse();
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(web).lastHapticFeedbackPerformed());
        ReflectionHelpers.setField(shadowOf(web), "hapticFeedbackPerformed", 0);
        touch.pulse();
        assertEquals(0, shadowOf(web).lastHapticFeedbackPerformed());
    }

    @Test public void onlyTheSettingsPageSwitchesHapticsAfterATouch() {
        MainActivity activity = Portal.start().get();
        WebView web = Portal.web(activity);
        TouchHaptics.Bridge touch = (TouchHaptics.Bridge) Portal.bridge(activity, "ZennerenTouch");
        tap(web);
        touch.setEnabled(false);
        assertTrue(touch.enabled());
        web.loadUrl(HOME + "app/settings");
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(2));
        touch.setEnabled(false);
        assertTrue(touch.enabled());
        tap(web);
        touch.setEnabled(false);
        assertFalse(touch.enabled());
        assertEquals("document.dispatchEvent(new Event('zenneren:native-settings'))", shadowOf(web).getLastEvaluatedJavascript());
    }

    private static void tap(WebView web) {
        long now = SystemClock.uptimeMillis();
        web.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
    }
}
