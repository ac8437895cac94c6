package com.zenneren.chat;

import static com.zenneren.chat.Portal.HOME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    private static final String RELAX = HOME + "assets/audio/relax/";
    private final Application app = RuntimeEnvironment.getApplication();
    private NativeAudio.Bridge audio;
    private ServiceController<AudioPlaybackService> service;
    private int starts;

    @Test public void playsPausesTimesAndStopsRelaxFromThePage() throws Exception {
        page();
        send("{'op':'play','kind':'relax','id':'rain','name':'Дощ','url':'" + RELAX + "rain.mp3'}");
        JSONObject state = state();
        assertEquals("relax", state.getString("kind"));
        assertTrue(state.getBoolean("playing"));
        assertEquals(1, state.getJSONArray("items").length());
        assertEquals("Дощ", shadowOf(app.getSystemService(NotificationManager.class)).getNotification(731).extras.getString(Notification.EXTRA_TITLE));
        send("{'op':'pause'}");
        assertFalse(state().getBoolean("playing"));
        send("{'op':'timer','kind':'relax','minutes':15}");
        assertTrue(state().getBoolean("timerEnabled"));
        assertEquals(15 * 60_000L, state().getLong("remainingMs"), 1000);
        send("{'op':'stop'}");
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(0, state().getJSONArray("items").length());

        audio.command(play("relax", "https://elsewhere.example/rain.mp3", "x"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test public void notificationFocusAndHeadphonesControlTheSameService() throws Exception {
        page();
        send(play("radio", "https://radio.example/live", "one"));
        button(0);
        assertFalse(state().getBoolean("playing"));
        button(0);
        assertTrue(state().getBoolean("playing"));

        AudioManager.OnAudioFocusChangeListener focus = shadowOf(app.getSystemService(AudioManager.class))
            .getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(state().getBoolean("playing"));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(state().getBoolean("playing"));

        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(state().getBoolean("playing"));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(state().getBoolean("playing"));

        button(1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test public void radioKeepsOneTrackRelaxMixesAndRemoveNeedsTheHandle() throws Exception {
        page();
        send(play("radio", "https://radio.example/one", "one"));
        send(play("radio", "https://radio.example/two", "two"));
        assertEquals("two", state().getJSONArray("items").getJSONObject(0).getString("id"));
        assertEquals(1, state().getJSONArray("items").length());

        for (int index = 0; index <= AudioPolicy.MAX_MIX; index++)
            send(play("relax", RELAX + "t" + index + ".mp3", "t" + index).replace("}", ",'handle':'h" + index + "'}"));
        assertEquals(AudioPolicy.MAX_MIX, state().getJSONArray("items").length());
        send("{'op':'remove','kind':'relax','id':'t0','handle':'h1'}");
        assertEquals(AudioPolicy.MAX_MIX, state().getJSONArray("items").length());
        send("{'op':'remove','kind':'relax','id':'t0','handle':'h0'}");
        assertEquals(AudioPolicy.MAX_MIX - 1, state().getJSONArray("items").length());
    }

    @Test public void sleepTimerEndsPlayback() throws Exception {
        page();
        send(play("radio", "https://radio.example/live", "one").replace("}", ",'minutes':1}"));
        assertEquals(1, state().getInt("timerMinutes"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(1, state().getJSONArray("items").length());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, state().getJSONArray("items").length());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    // Presses a button of the service's notification: 0 pause or resume, 1 stop.
    private void button(int index) throws Exception {
        shadowOf(app.getSystemService(NotificationManager.class)).getNotification(731).actions[index].actionIntent.send();
        deliver(shadowOf(app).getNextStartedService());
    }

    private void page() { audio = (NativeAudio.Bridge) Portal.bridge(Portal.start().get(), "ZennerenAudio"); }

    private static String play(String kind, String url, String id) {
        return "{'op':'play','kind':'" + kind + "','id':'" + id + "','url':'" + url + "'}";
    }

    private JSONObject state() throws Exception { return new JSONObject(audio.state()); }

    // The page sends a command; the service runs from the intent the bridge started, as the
    // system would run it.
    private void send(String command) {
        audio.command(command);
        deliver(shadowOf(app).getNextStartedService());
    }

    private void deliver(Intent intent) {
        if (service == null) service = Robolectric.buildService(AudioPlaybackService.class, intent).create();
        else service.withIntent(intent);
        service.startCommand(0, ++starts);
    }
}
