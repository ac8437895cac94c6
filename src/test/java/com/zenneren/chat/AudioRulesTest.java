package com.zenneren.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AudioRulesTest {
    private final AudioPolicy policy = new AudioPolicy("https://portal.example/");

    @Test public void relaxPlaysOnlyThePortalsRelaxTracks() {
        assertTrue(policy.allows("relax", "https://portal.example/assets/audio/relax/rain.mp3"));
        assertTrue(policy.allows("relax", "https://www.portal.example/assets/audio/relax/Sea_2-b.mp3"));
        assertFalse(policy.allows("relax", "https://radio.example/assets/audio/relax/rain.mp3"));
        assertFalse(policy.allows("relax", "https://portal.example/assets/audio/relax/deep/rain.mp3"));
        assertFalse(policy.allows("relax", "https://portal.example/assets/audio/relax/_rain.mp3"));
        assertFalse(policy.allows("relax", "https://portal.example/assets/audio/relax/rain.ogg"));
        assertFalse(policy.allows("relax", "https://portal.example/assets/audio/relax/rain.mp3?v=2"));
    }

    @Test public void radioPlaysAnyHttpsHostButVideoHosts() {
        assertTrue(policy.allows("radio", "https://radio.example/live"));
        assertTrue(policy.allows("radio", "https://notyoutube.com/live"));
        assertFalse(policy.allows("radio", "https://m.youtube.com/live"));
        assertFalse(policy.allows("radio", "https://youtu.be/x"));
        assertFalse(policy.allows("radio", "https://r1.googlevideo.com/x"));
        assertFalse(policy.allows("video", "https://radio.example/live"));
    }

    @Test public void unsafeUrlsAreRefused() {
        assertFalse(policy.allows("radio", "http://radio.example/live"));
        assertFalse(policy.allows("radio", "https://me@radio.example/live"));
        assertFalse(policy.allows("radio", "https://radio.example/live#top"));
        assertFalse(policy.allows("radio", "https://radio.example/live\n"));
        assertFalse(policy.allows("radio", null));
    }

    @Test public void volumeIsClamped() {
        assertEquals(0f, AudioPolicy.volume(-1), 0);
        assertEquals(1f, AudioPolicy.volume(2), 0);
        assertEquals(0.5f, AudioPolicy.volume(0.5), 0);
        assertEquals(0f, AudioPolicy.volume(Double.NaN), 0);
    }

    @Test public void sleepDeadlineRangeExpiryAndFade() {
        SleepDeadline deadline = new SleepDeadline();
        assertThrows(IllegalArgumentException.class, () -> deadline.set(241, 0));
        assertThrows(IllegalArgumentException.class, () -> deadline.set(-1, 0));
        assertEquals(1f, deadline.fade(0), 0);
        deadline.set(15, 1000);
        assertEquals(15 * 60_000L, deadline.remaining(1000));
        assertEquals(1f, deadline.fade(1000), 0);
        assertEquals(0.5f, deadline.fade(1000 + 15 * 60_000L - 1000), 0);
        assertFalse(deadline.expired(1000 + 15 * 60_000L - 1));
        assertTrue(deadline.expired(1000 + 15 * 60_000L));
        assertEquals(0f, deadline.fade(1000 + 15 * 60_000L), 0);
        deadline.set(0, 1000);
        assertFalse(deadline.enabled());
    }
}
