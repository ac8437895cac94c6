/*
 * Runs radio streams or a mix of looping relax tracks as a foreground service, driven by JSON
 * commands in start intents, by notification actions and by media-session buttons. Each track owns
 * an ExoPlayer in an insertion-ordered map. add, resumeAll, pauseAll, remove and stopAll change
 * that map and the playing flag, and each change ends in publish, which rewrites the static
 * snapshot, the session state and the notification. Audio focus, a noisy-output receiver and a 250
 * ms clock feed the same methods. The clock also applies the sleep fade and stops everything once
 * the deadline has passed.
 */
package com.zenneren.chat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AudioPlaybackService extends Service {
    /**
     * Intent action whose "command" extra holds the JSON command that onStartCommand parses.
     */
    static final String COMMAND = "com.zenneren.chat.AUDIO_COMMAND";
    /**
     * Latest state as JSON, rewritten by publish and reset to this empty form in onDestroy;
     * volatile so readers on other threads see the newest string.
     */
    static volatile String snapshot = "{\"kind\":\"\",\"playing\":false,\"items\":[],\"remainingMs\":0,\"timerMinutes\":0}";
    /**
     * True from onCreate until onDestroy.
     */
    static volatile boolean running;
    private static final String CHANNEL = "zenneren_playback";
    /**
     * One id shared by startForeground, notify and cancel, so every update replaces the same
     * notification.
     */
    private static final int NOTIFICATION = 731;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by the caller's id; insertion order fixes the order of names in the title and of items
     * in the snapshot.
     */
    private final LinkedHashMap<String, Track> tracks = new LinkedHashMap<>();
    private final SleepDeadline deadline = new SleepDeadline();
    private AudioPolicy policy;
    private AudioManager audioManager;
    private AudioFocusRequest focus;
    private MediaSession session;
    /**
     * "radio" or "relax" while tracks exist, empty after stopAll; play switches kind, while
     * remove, volume and timer commands naming another kind are ignored.
     */
    private String kind = "";
    private String error = "";
    private boolean playing;
    /**
     * Set only when a transient focus loss interrupts playback, so the next focus gain resumes;
     * cleared by resumeAll and stopAll.
     */
    private boolean resumeOnFocus;
    private boolean hasFocus;
    private boolean foreground;
    private boolean destroyed;
    /**
     * Focus duck multiplier: 0.2 while another app holds can-duck focus, otherwise 1.
     */
    private float duck = 1f;
    /**
     * Increments once per published snapshot.
     */
    private long revision;
    /**
     * Last keys sent to the notification and the session; publish skips rebuilding them while the
     * key is unchanged.
     */
    private String lastNotification = "";
    private String lastSessionState = "";
    /**
     * Minutes the current timer was set with, reported in the snapshot; 0 when no timer is set.
     */
    private int timerMinutes;

    /**
     * Ticks every 250 ms on the main looper. Once the deadline has passed it calls stopAll and
     * does not repost itself; otherwise it refreshes the fade volume and publishes.
     */
    private final Runnable clock = new Runnable() {
        @Override public void run() {
            if (destroyed) return;
            if (deadline.expired(SystemClock.elapsedRealtime())) {
                stopAll();
            } else {
                applyVolumes();
                publish();
                handler.postDelayed(this, 250L);
            }
        }
    };

    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Output becoming noisy, such as headphones being unplugged, pauses and abandons
            // focus, so playback does not move to the speaker.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) pauseAll(false);
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        running = true;
        policy = new AudioPolicy(getString(R.string.home_url));
        // Low importance and no sound keep the playback notification silent.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL, "Радіо та релакс", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Керування відтворенням Вулика");
        channel.setSound(null, null);
        channel.setShowBadge(false);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);

        audioManager = getSystemService(AudioManager.class);
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
        // Focus changes arrive on the main handler; setWillPauseWhenDucked(false) leaves ducking
        // to focusChanged, which lowers volume itself.
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attributes)
                .setOnAudioFocusChangeListener(this::focusChanged, handler)
                .setWillPauseWhenDucked(false).build();

        // Media buttons and transport controls go through the same resume, pause and stop paths as
        // the notification actions.
        session = new MediaSession(this, "ZennerenAudio");
        session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        session.setSessionActivity(openApp());
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { resumeAll(); }
            @Override public void onPause() { pauseAll(false); }
            @Override public void onStop() { stopAll(); }
            @Override public void onCustomAction(String action, Bundle extras) {
                if ("zenneren_stop".equals(action)) stopAll();
            }
        }, handler);
        session.setActive(true);
        // From API 33 the receiver is registered as not exported; older versions use the plain
        // overload.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
                    Context.RECEIVER_NOT_EXPORTED);
        } else registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        handler.post(clock);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no command, so the service stops.
        if (intent == null) {
            stopAll();
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        try {
            if (COMMAND.equals(action)) {
                // Parse failures land in the catch below, which only records an error message.
                JSONObject command = new JSONObject(intent.getStringExtra("command"));
                String op = command.optString("op");
                String nextKind = command.optString("kind");
                // play and resume go to the foreground before touching players. pause and stop
                // treat an empty kind as a wildcard, while remove, volume and timer must name the
                // current kind.
                if (op.equals("play")) { ensureForeground(); add(command); }
                else if (op.equals("resume")) { ensureForeground(); resumeAll(); }
                else if (op.equals("pause") && (nextKind.isEmpty() || nextKind.equals(kind))) pauseAll(false);
                else if (op.equals("stop") && (nextKind.isEmpty() || nextKind.equals(kind))) stopAll();
                else if (op.equals("remove") && nextKind.equals(kind)) {
                    Track current = tracks.get(command.optString("id"));
                    // Removal needs the caller's handle to match the track's current one, so a
                    // stale request for an id that was re-added does nothing.
                    if (current != null && command.optString("handle").equals(current.handle)) remove(current.id);
                }
                else if (op.equals("volume") && nextKind.equals(kind)) {
                    Track current = tracks.get(command.optString("id"));
                    // A missing volume counts as 0; AudioPolicy.volume clamps the value to 0..1.
                    if (current != null) current.volume = AudioPolicy.volume(command.optDouble("volume", 0));
                    applyVolumes();
                    publish();
                }
                else if (op.equals("timer") && nextKind.equals(kind)) {
                    int minutes = command.optInt("minutes", -1);
                    // Accepts 0..240 minutes, and only while tracks exist; unlike add, this
                    // replaces a running timer.
                    if (minutes >= 0 && minutes <= 240 && !tracks.isEmpty()) {
                        timerMinutes = minutes;
                        deadline.set(minutes, SystemClock.elapsedRealtime());
                        publish();
                    }
                }
            } else if ("pause".equals(action)) pauseAll(false);
            else if ("resume".equals(action)) resumeAll();
            else if ("stop".equals(action)) stopAll();
        } catch (Exception failure) {
            error = "Помилка аудіоплеєра";
            publish();
        }
        // Any command that leaves no tracks ends the service, including a pause or a rejected play
        // on an idle service.
        if (tracks.isEmpty()) stopAll();
        return START_NOT_STICKY;
    }

    private void add(JSONObject command) {
        String nextKind = command.optString("kind");
        String id = command.optString("id");
        String url = command.optString("url");
        String name = command.optString("name", "Вулик");
        // Rejected URLs and empty or over-80-character ids are dropped silently; onStartCommand
        // then stops the service if no tracks remain.
        if (!policy.allows(nextKind, url) || id.isEmpty() || id.length() > 80) return;
        // Switching kind drops every player and the timer, so radio and relax never mix.
        if (!nextKind.equals(kind)) {
            clearTracks();
            kind = nextKind;
            deadline.clear();
            timerMinutes = 0;
        }
        // Radio keeps a single stream: a new id or a changed URL clears every track first.
        if (nextKind.equals("radio") && (!tracks.containsKey(id) || !tracks.get(id).url.equals(url))) {
            clearTracks();
        }
        Track current = tracks.get(id);
        // The same id with a new URL releases the old player and builds a fresh one.
        if (current != null && !current.url.equals(url)) {
            current.player.release();
            tracks.remove(id);
            current = null;
        }
        if (current == null) {
            // The mix is capped at MAX_MIX (64) players; extra tracks are ignored.
            if (tracks.size() >= AudioPolicy.MAX_MIX) return;
            // Cross-protocol redirects are refused, so an https stream is never followed to plain
            // http.
            DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                    .setUserAgent("ZennerenAndroid/" + BuildConfig.VERSION_NAME)
                    .setConnectTimeoutMs(15_000).setReadTimeoutMs(20_000)
                    .setAllowCrossProtocolRedirects(false);
            ExoPlayer player = new ExoPlayer.Builder(this)
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(http)).build();
            // The false argument stops ExoPlayer from handling focus, because the service makes
            // its own focus request.
            player.setAudioAttributes(new androidx.media3.common.AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), false);
            // Network wake mode keeps the stream alive while the device sleeps.
            player.setWakeMode(C.WAKE_MODE_NETWORK);
            // Relax loops its file; a radio stream ends instead, and STATE_ENDED starts a retry.
            player.setRepeatMode(nextKind.equals("relax") ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);
            // Control characters are stripped and the name is cut to 160 characters before it
            // reaches the notification and the session.
            String displayName = name.replaceAll("[\\p{Cntrl}]", "");
            Track track = new Track(id, displayName.substring(0, Math.min(160, displayName.length())),
                    url, player, AudioPolicy.volume(command.optDouble("volume", .8)));
            track.handle = command.optString("handle");
            tracks.put(id, track);
            player.addListener(new Player.Listener() {
                @Override public void onPlaybackStateChanged(int state) {
                    // READY resets the retry counter and, for radio, clears a stale error.
                    if (state == Player.STATE_READY) { track.retries = 0; if (kind.equals("radio")) error = ""; }
                    // Listeners compare tracks.get(id) with their own track, so a player replaced
                    // under the same id cannot act on its successor.
                    if (state == Player.STATE_ENDED && kind.equals("radio") && tracks.get(id) == track) retry(track);
                    publish();
                }
                @Override public void onPlayerError(PlaybackException failure) {
                    if (tracks.get(id) != track) return;
                    error = "Не вдалося відтворити: " + track.name;
                    // Radio errors retry with backoff, while a failing relax track is dropped from
                    // the mix.
                    if (kind.equals("radio")) retry(track);
                    else remove(track.id);
                    publish();
                }
            });
            player.setMediaItem(MediaItem.fromUri(url));
            player.prepare();
        } else {
            // An update keeps the current volume when the command gives none.
            current.volume = AudioPolicy.volume(command.optDouble("volume", current.volume));
            current.handle = command.optString("handle");
        }
        // Only start the sleep timer if none is running yet.
        int commandTimer = command.optInt("minutes", 0);
        // Range 1..240; a timer of 0 or none leaves any existing timer unchanged.
        if (!deadline.enabled() && commandTimer > 0 && commandTimer <= 240) {
            timerMinutes = commandTimer;
            deadline.set(commandTimer, SystemClock.elapsedRealtime());
        }
        error = "";
        resumeAll();
    }

    /**
     * Schedules a reload with exponential backoff: attempts 1 to 5 wait 1, 2, 4, 8 and 16 s, so
     * the 30 s cap is never reached. A sixth failure pauses everything.
     */
    private void retry(Track track) {
        if (!playing || tracks.get(track.id) != track) return;
        if (++track.retries > 5) { pauseAll(false); return; }
        int attempt = track.retries;
        handler.postDelayed(() -> {
            // The attempt check drops this callback if READY or resumeAll reset the counter, or if
            // a later retry was scheduled.
            if (!destroyed && playing && tracks.get(track.id) == track && track.retries == attempt) {
                track.player.setMediaItem(MediaItem.fromUri(track.url));
                track.player.prepare();
                track.player.play();
                publish();
            }
        }, Math.min(30_000L, 1_000L << (attempt - 1)));
    }

    /**
     * Resumes every track after checking the timer and getting focus; if focus is denied, playback
     * stays paused with an error.
     */
    private void resumeAll() {
        if (tracks.isEmpty()) return;
        // A timer that has already expired stops everything instead of resuming.
        if (deadline.expired(SystemClock.elapsedRealtime())) { stopAll(); return; }
        ensureForeground();
        resumeOnFocus = false;
        // Focus is requested only when it is not already held.
        if (!hasFocus) hasFocus = audioManager.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        if (!hasFocus) {
            error = "Звук зайнятий іншим застосунком";
            playing = false;
            publish();
            return;
        }
        playing = true;
        // Volume returns to full; a later can-duck event lowers it again.
        duck = 1f;
        error = "";
        for (Track track : tracks.values()) {
            // Players in error, idle or ended states are re-prepared from their URL before play,
            // with their retry count reset.
            if (track.player.getPlayerError() != null || track.player.getPlaybackState() == Player.STATE_IDLE
                    || track.player.getPlaybackState() == Player.STATE_ENDED) {
                track.retries = 0;
                track.player.setMediaItem(MediaItem.fromUri(track.url));
                track.player.prepare();
            }
            track.player.play();
        }
        applyVolumes();
        publish();
    }

    /**
     * Passing true keeps focus and remembers to resume on the next gain; passing false abandons
     * focus, so nothing resumes by itself.
     */
    private void pauseAll(boolean transientInterruption) {
        boolean wasPlaying = playing;
        playing = false;
        for (Track track : tracks.values()) track.player.pause();
        // Resume is remembered only if something was playing, so a paused mix stays paused when
        // focus returns.
        resumeOnFocus = transientInterruption && wasPlaying;
        if (!transientInterruption) { audioManager.abandonAudioFocusRequest(focus); hasFocus = false; }
        publish();
    }

    /**
     * Focus gain restores full volume and resumes after a transient pause. Can-duck lowers volume
     * to 20%, transient loss pauses until the next gain, and permanent loss pauses and abandons
     * focus.
     */
    private void focusChanged(int change) {
        if (destroyed) return;
        if (change == AudioManager.AUDIOFOCUS_GAIN) {
            hasFocus = true;
            duck = 1f;
            if (resumeOnFocus) resumeAll();
            else applyVolumes();
        } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            duck = .2f;
            applyVolumes();
        } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            hasFocus = false;
            pauseAll(true);
        } else if (change == AudioManager.AUDIOFOCUS_LOSS) {
            hasFocus = false;
            pauseAll(false);
        }
    }

    /**
     * Effective volume is track volume × duck × sleep fade; for example, 0.8 with duck 0.2 and a
     * fade factor of 1 gives 0.16.
     */
    private void applyVolumes() {
        float sleepVolume = deadline.fade(SystemClock.elapsedRealtime());
        for (Track track : tracks.values()) track.player.setVolume(track.volume * (duck * sleepVolume));
    }

    /**
     * Releases one player; removing the last one stops the service.
     */
    private void remove(String id) {
        Track removed = tracks.remove(id);
        if (removed != null) removed.player.release();
        if (tracks.isEmpty()) stopAll();
        else publish();
    }

    /**
     * The map is emptied before the players are released, so any check of tracks.get(id) already
     * finds no track.
     */
    private void clearTracks() {
        Track[] current = tracks.values().toArray(new Track[0]);
        tracks.clear();
        for (Track track : current) track.player.release();
    }

    /**
     * Full teardown: clears tracks, timer and kind, abandons focus, removes the foreground
     * notification and stops the service.
     */
    private void stopAll() {
        playing = false;
        resumeOnFocus = false;
        deadline.clear();
        timerMinutes = 0;
        clearTracks();
        kind = "";
        audioManager.abandonAudioFocusRequest(focus);
        hasFocus = false;
        // Publishes while the map is empty, so the snapshot shows stopped and no notification is
        // posted again after the removal below.
        publish();
        stopForeground(STOP_FOREGROUND_REMOVE);
        foreground = false;
        stopSelf();
    }

    private PendingIntent openApp() {
        return PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    /**
     * Using action.hashCode() as the request code keeps the pause, resume and stop PendingIntents
     * distinct.
     */
    private PendingIntent action(String action) {
        return PendingIntent.getService(this, action.hashCode(), new Intent(this, AudioPlaybackService.class).setAction(action),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Joins names with " + " in map order, so two tracks A and B give "A + B"; a fixed title is
     * used when the map is empty.
     */
    private String title() {
        if (tracks.isEmpty()) return "Вулик";
        StringBuilder title = new StringBuilder();
        for (Track track : tracks.values()) {
            if (title.length() > 0) title.append(" + ");
            title.append(track.name);
        }
        return title.toString();
    }

    /**
     * Status is the error if there is one, else a label for the kind, followed by the minutes left
     * rounded up: 61 000 ms left shows 2.
     */
    private Notification notification() {
        long remaining = deadline.remaining(SystemClock.elapsedRealtime());
        String status = error.isEmpty() ? kind.equals("radio") ? "Радіо Вулика" : "Релакс Вулика" : error;
        if (deadline.enabled()) status += " · сон через " + (long) Math.ceil(remaining / 60_000d) + " хв";
        // The notification is ongoing only while playing, so a paused one can be dismissed, and
        // its delete intent then sends stop.
        Notification.Builder builder = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification).setContentTitle(title()).setContentText(status)
                .setContentIntent(openApp()).setOnlyAlertOnce(true).setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOngoing(playing).setCategory(Notification.CATEGORY_TRANSPORT)
                .setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken())
                        .setShowActionsInCompactView(0, 1))
                .addAction(new Notification.Action.Builder(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        playing ? "Пауза" : "Відтворити", action(playing ? "pause" : "resume")).build())
                .addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel, "Зупинити", action("stop")).build())
                .setDeleteIntent(action("stop"));
        // On API 31+ the foreground notification is shown at once instead of being deferred.
        if (Build.VERSION.SDK_INT >= 31) builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        return builder.build();
    }

    /**
     * startForeground runs once per foreground period; later updates go through notify in publish,
     * and stopAll resets the flag.
     */
    private void ensureForeground() {
        if (!foreground) {
            startForeground(NOTIFICATION, notification());
            foreground = true;
        }
    }

    /**
     * Single sink for state changes, called every 250 ms by the clock and after each change. It
     * always rebuilds the snapshot but updates the session and the notification only when their
     * keys change.
     */
    private void publish() {
        if (destroyed || session == null) return;
        int playbackState;
        boolean buffering = false;
        // Buffering is true if any track is not READY, and is reported only while playing.
        for (Track track : tracks.values()) if (track.player.getPlaybackState() != Player.STATE_READY) buffering = true;
        long remaining = deadline.remaining(SystemClock.elapsedRealtime());
        try {
            JSONArray items = new JSONArray();
            for (Track track : tracks.values()) items.put(new JSONObject().put("id", track.id)
                    .put("name", track.name).put("url", track.url).put("volume", track.volume)
                    .put("handle", track.handle));
            snapshot = new JSONObject().put("kind", kind).put("playing", playing)
                    .put("buffering", playing && buffering).put("items", items).put("remainingMs", remaining)
                    .put("timerEnabled", deadline.enabled()).put("timerMinutes", timerMinutes)
                    .put("error", error).put("revision", ++revision).toString();
        } catch (Exception ignored) {}
        // Precedence: no tracks means stopped, not playing means paused, any buffering track means
        // buffering, otherwise playing.
        if (tracks.isEmpty()) playbackState = PlaybackState.STATE_STOPPED;
        else if (!playing) playbackState = PlaybackState.STATE_PAUSED;
        else if (buffering) playbackState = PlaybackState.STATE_BUFFERING;
        else playbackState = PlaybackState.STATE_PLAYING;
        String sessionState = title() + "|" + playbackState + "|" + error;
        if (!sessionState.equals(lastSessionState)) {
            lastSessionState = sessionState;
            session.setPlaybackState(new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_STOP
                            | PlaybackState.ACTION_PLAY_PAUSE)
                    .addCustomAction("zenneren_stop", "Зупинити", android.R.drawable.ic_menu_close_clear_cancel)
                    .setState(playbackState, PlaybackState.PLAYBACK_POSITION_UNKNOWN, playing ? 1f : 0f,
                            SystemClock.elapsedRealtime()).build());
            session.setMetadata(new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, title())
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, kind.equals("radio") ? "Радіо Вулика" : "Релакс Вулика").build());
        }
        // The key includes whole minutes left (-1 without a timer), so the timer repaints the
        // notification only when that minute changes; nothing is posted when not in the foreground
        // or with no tracks.
        String notificationState = title() + "|" + playbackState + "|" + error + "|" + (deadline.enabled() ? (long) Math.ceil(remaining / 60_000d) : -1L);
        if (foreground && !tracks.isEmpty() && !notificationState.equals(lastNotification)) {
            lastNotification = notificationState;
            getSystemService(NotificationManager.class).notify(NOTIFICATION, notification());
        }
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        // Playback continues after the task is removed; a stopped service ends with it.
        if (!playing) stopAll();
        super.onTaskRemoved(rootIntent);
    }

    @Override public IBinder onBind(Intent intent) { return null; }
    /**
     * Sets destroyed first so that later focus callbacks, clock ticks and publish calls do
     * nothing, then releases players, focus, receiver and session and resets the snapshot.
     */
    @Override public void onDestroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        clearTracks();
        audioManager.abandonAudioFocusRequest(focus);
        unregisterReceiver(noisy);
        session.release();
        running = false;
        snapshot = "{\"kind\":\"\",\"playing\":false,\"items\":[],\"remainingMs\":0,\"timerMinutes\":0}";
        getSystemService(NotificationManager.class).cancel(NOTIFICATION);
        super.onDestroy();
    }

    /**
     * One player in the mix. volume is the caller's 0..1 level before duck and fade, retries
     * counts reloads since the last READY, and handle is the caller's token checked on removal.
     */
    private static final class Track {
        final String id;
        final String name;
        final String url;
        final ExoPlayer player;
        float volume;
        int retries;
        String handle;
        Track(String id, String name, String url, ExoPlayer player, float volume) {
            this.id = id; this.name = name; this.url = url; this.player = player; this.volume = volume;
        }
    }
}
