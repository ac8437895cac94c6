/*
 * Runs in-app updates for debug builds and builds the About dialog for every build. A check
 * fetches a JSON feed from the home URL on a single worker thread and parses it into Info. It then
 * either offers a download or, on unmetered Wi‑Fi, enqueues one with DownloadManager. The pending
 * entry's JSON and download id are kept in SharedPreferences, so refreshDownload can resume after
 * a restart: it copies the finished file into the provider directory, verifies it, marks it ready,
 * and install re-verifies it before handing a content URI to the system installer. The busy flag
 * is set on the main thread and cleared in posted callbacks, so only one check, refresh or install
 * job runs at a time.
 */
package com.zenneren.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Owned by one Activity, which must call resume, pause and focus from its lifecycle and close once
 * at the end. After close the worker is shut down and any queued UI callbacks are dropped.
 */
final class AppUpdates {
    /**
     * Six hours in milliseconds: 6*60*60*1000 = 21,600,000. It is compared with the last attempt,
     * not the last success, so a failing feed is also retried at most once per interval.
     */
    private static final long CHECK_INTERVAL = 6L * 60L * 60L * 1000L;
    private final Activity activity;
    private final Context context;
    private final String home;
    private final SharedPreferences preferences;
    private final DownloadManager downloads;
    /**
     * One thread runs fetch, copy and verify jobs in submission order; shutdownNow in close
     * interrupts them.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * These three views exist only while the About dialog is open and are nulled by its dismiss
     * listener, so status and updateButton must tolerate null.
     */
    private AlertDialog about;
    private TextView statusView;
    private Button installButton;
    private boolean closed;
    /**
     * Last status text, kept so that a reopened dialog starts with it.
     */
    private String status = "Оновлення ще не перевіряли";
    private boolean receiverRegistered;
    /**
     * Release key of the last "ready" prompt, used to stop focus changes from repeating it; it
     * lives in memory only and resets with each instance.
     */
    private String promptedRelease = "";
    /**
     * available is the newer entry found by the last successful check; ready is an entry whose
     * retained file passed verification.
     */
    private Info available;
    private Info ready;
    /**
     * Set on the main thread before each worker job and cleared only inside ui callbacks.
     */
    private boolean busy;
    private boolean resumed;

    AppUpdates(Activity activity, String home) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.home = home;
        // Keys used: auto-check, auto-wifi, last-attempt, last-ok, pending, download and ready.
        preferences = context.getSharedPreferences("app-updates", Context.MODE_PRIVATE);
        downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Only debug builds listen for completions; other builds never start the updater.
        if (BuildConfig.DEBUG) {
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(completed, filter, Context.RECEIVER_EXPORTED);
            else context.registerReceiver(completed, filter);
            // Recorded so that close unregisters only a receiver that was actually registered,
            // because unregistering an unknown receiver throws.
            receiverRegistered = true;
        }
    }

    /**
     * Refreshing an existing download takes priority over a new check. Example: with the last
     * attempt 7 hours ago, 25,200,000 > 21,600,000, so check(false) runs.
     */
    void resume() {
        resumed = true;
        if (!BuildConfig.DEBUG || closed) return;
        if (pending() != null) refreshDownload(false);
        else if (preferences.getBoolean("auto-check", true) && System.currentTimeMillis()
                - preferences.getLong("last-attempt", 0L) > CHECK_INTERVAL) check(false);
    }

    void pause() {
        resumed = false;
    }

    /**
     * Re-offers a verified update when the window regains focus; offer itself requires window
     * focus and drops repeat prompts for the same release.
     */
    void focus() {
        if (resumed && ready != null) offer(ready, true);
    }

    /**
     * closed is set first so that worker results still in flight are skipped by ui.
     */
    void close() {
        closed = true;
        if (receiverRegistered) context.unregisterReceiver(completed);
        if (about != null) about.dismiss();
        worker.shutdownNow();
    }

    /**
     * Reacts only to our own download. The stored-id default of -2 differs from the extra's
     * default of -1, so a broadcast without an id never matches when nothing is stored.
     */
    private final BroadcastReceiver completed = new BroadcastReceiver() {
        @Override public void onReceive(Context ignored, Intent intent) {
            if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) return;
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
            if (id == preferences.getLong("download", -2L)) refreshDownload(false);
        }
    };

    /**
     * Worker threads route every state change through here. The guard is evaluated when the action
     * runs, not when it is posted, so closing or finishing in between drops it.
     */
    private void ui(Runnable action) {
        main.post(() -> { if (!closed && !activity.isFinishing() && !activity.isDestroyed()) action.run(); });
    }

    private void status(String text) {
        status = text;
        if (statusView != null) statusView.setText(text);
        updateButton();
    }

    /**
     * Shows "install" once ready and "download" when a newer entry exists and nothing is pending;
     * the button is hidden while a download is in progress.
     */
    private void updateButton() {
        if (installButton == null) return;
        installButton.setText(ready != null ? "Встановити оновлення" : "Завантажити оновлення");
        installButton.setVisibility(ready != null || (available != null && pending() == null) ? View.VISIBLE : View.GONE);
    }

    /**
     * Converts dp to pixels with rounding; for example, at density 2.75, dp(8) = 22.
     */
    private int dp(int value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }

    private TextView text(LinearLayout layout, String value, int size) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextColor(0xFFD9EDF6);
        view.setTextSize(size);
        view.setPadding(0, dp(8), 0, dp(8));
        layout.addView(view);
        return view;
    }

    /**
     * Builds a fresh view tree on every call and returns early if the dialog is already showing.
     * Only debug builds add the switches, status line and buttons.
     */
    void showAbout() {
        if (about != null && about.isShowing()) return;
        ScrollView scroll = new ScrollView(activity);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(22), dp(10), dp(22), dp(12));
        scroll.addView(content);

        text(content, "Український цифровий простір", 16);
        text(content, "Версія " + BuildConfig.VERSION_NAME, 17);
        text(content, BuildConfig.DEBUG ? "Тестова версія для Android" : "Версія для Google Play", 14);
        text(content, "Спілкування, друзі та сервіси Вулика — у твоєму телефоні.", 15);
        text(content, "portal.example", 14);
        text(content, "Що нового", 18);
        text(content, BuildConfig.RELEASE_NOTES, 15);

        if (BuildConfig.DEBUG) {
            Switch check = new Switch(activity);
            check.setText("Автоматично перевіряти оновлення");
            check.setChecked(preferences.getBoolean("auto-check", true));
            content.addView(check);
            // Each switch writes its preference immediately; auto-check is read in resume and
            // auto-wifi in check.
            check.setOnCheckedChangeListener((ignored, value) ->
                    preferences.edit().putBoolean("auto-check", value).apply());

            Switch wifi = new Switch(activity);
            wifi.setText("Автозавантаження через Wi‑Fi");
            wifi.setChecked(preferences.getBoolean("auto-wifi", true));
            content.addView(wifi);
            wifi.setOnCheckedChangeListener((ignored, value) ->
                    preferences.edit().putBoolean("auto-wifi", value).apply());

            // Bound to the stored status so that later status calls update it live.
            statusView = text(content, status, 15);
            long last = preferences.getLong("last-ok", 0L);
            if (last > 0L) text(content, "Остання перевірка: "
                    + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                    .format(new Date(last)), 13);
            Button button = new Button(activity);
            button.setText("Перевірити оновлення");
            content.addView(button);
            // With a download pending, the button refreshes it instead of running a new check, and
            // passes true so that a failure also shows a toast.
            button.setOnClickListener(v -> {
                if (pending() != null) refreshDownload(true);
                else check(true);
            });
            installButton = new Button(activity);
            installButton.setText("Встановити оновлення");
            content.addView(installButton);
            updateButton();
            installButton.setOnClickListener(v -> {
                if (ready != null) install();
                else if (available != null) download(available, false);
            });
            text(content, "Перевірка відбувається при відкритті Вулика, не частіше ніж раз на 6 годин. Завантаження"
                    + " продовжується у фоні. Встановлення підтверджується у вікні Android.", 13);
        } else {
            text(content, "Оновлення цієї версії встановлюються через Google Play.", 15);
        }

        about = new AlertDialog.Builder(activity).setTitle("Про програму · Вулик").setView(scroll)
                .setPositiveButton("Закрити", null).create();
        // Clearing these references stops later status calls from touching detached views and lets
        // offer show prompts again.
        about.setOnDismissListener(ignored -> {
            about = null; statusView = null; installButton = null;
        });
        about.show();
        TouchHaptics.attachDialog(activity, about);
        // Runs after show so that statusView exists when the refresh reports.
        if (BuildConfig.DEBUG && pending() != null) refreshDownload(false);
    }

    /**
     * One release from the feed. json holds the re-serialized object so that pending can re-parse
     * and re-validate it from preferences.
     */
    private static final class Info {
        final long code; final long minSdk; final long bytes; final String sha; final String version;
        final String notes; final String json;

        Info(long code, long minSdk, long bytes, String sha, String version, String notes, String json) {
            this.code = code; this.minSdk = minSdk; this.bytes = bytes; this.sha = sha;
            this.version = version; this.notes = notes; this.json = json;
        }

        /**
         * The version code joined to the first 16 hash characters; for example, code 12 with a
         * hash starting 0123456789abcdef gives "12-0123456789abcdef". It names staged files, the
         * download URL parameter and the prompt dedupe key.
         */
        String release() { return code + "-" + sha.substring(0, 16); }

        /**
         * Accepts only the Integer or Long that org.json produces for whole-number literals, so
         * "7" or 7.0 is rejected. A missing key throws from get.
         */
        static long integer(JSONObject object, String name) throws Exception {
            Object value = object.get(name);
            if (!(value instanceof Integer) && !(value instanceof Long)) throw new IOException("Expected integer");
            return ((Number) value).longValue();
        }

        static String string(JSONObject object, String name) throws Exception {
            Object value = object.get(name);
            if (!(value instanceof String)) throw new IOException("Expected string");
            return (String) value;
        }

        /**
         * The same path checks network feeds and stored pending JSON, so a stored entry that no
         * longer validates reads as no pending download.
         */
        static Info parse(String source) throws Exception {
            JSONObject object = new JSONObject(source);
            if (integer(object, "schema") != 1) throw new IOException("Wrong schema");
            long code = integer(object, "versionCode"), min = integer(object, "minSdk"),
                    bytes = integer(object, "sizeBytes");
            String pack = string(object, "packageName"), hash = string(object, "sha256"),
                    version = string(object, "versionName"), notes = string(object, "notes");
            // Validation runs against the fixed debug package name and the numeric fields, before
            // any of them are used.
            UpdatePolicy.validate(BuildConfig.APPLICATION_ID, pack, code, min, bytes, hash, version);
            if (notes.length() > 4000) throw new IOException("Notes too long");
            return new Info(code, min, bytes, hash, version, notes, object.toString());
        }
    }

    /**
     * True only for an active network with Wi‑Fi transport that is not metered; it returns false
     * when no capabilities are available.
     */
    private boolean wifi() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                && !manager.isActiveNetworkMetered();
    }

    /**
     * manual is true only from the button; it adds an error dialog and never downloads
     * automatically.
     */
    private void check(boolean manual) {
        if (closed || !BuildConfig.DEBUG || busy) return;
        busy = true;
        status("Перевіряємо нову версію…");
        // Stamped before the fetch so that failed attempts also count toward the interval.
        preferences.edit().putLong("last-attempt", System.currentTimeMillis()).apply();
        worker.execute(() -> {
            try {
                Info info = Info.parse(fetch());
                // Written on the worker right after a successful parse, before the main-thread
                // checks decide whether the entry is usable.
                preferences.edit().putLong("last-ok", System.currentTimeMillis()).apply();
                ui(() -> {
                    busy = false;
                    // A feed that needs a newer SDK leaves available unchanged.
                    if (info.minSdk > Build.VERSION.SDK_INT) {
                        status("Нова версія потребує новішого Android");
                        return;
                    }
                    // Compares the feed code with the installed version code and the current SDK
                    // through UpdatePolicy.newer; when that returns false, any earlier offer is
                    // cleared.
                    if (!UpdatePolicy.newer(info.code, BuildConfig.VERSION_CODE, info.minSdk,
                            Build.VERSION.SDK_INT)) {
                        available = null;
                        status("У тебе актуальна версія Вулика");
                        return;
                    }
                    available = info;
                    status("Доступна версія " + info.version);
                    // Only automatic checks, with auto-wifi on and unmetered Wi‑Fi present, start
                    // a Wi‑Fi-only download; every other case shows a prompt.
                    if (!manual && preferences.getBoolean("auto-wifi", true) && wifi()) download(info, true);
                    else offer(info, false);
                });
            } catch (Exception ignored) {
                ui(() -> {
                    busy = false;
                    status("Перевірка тимчасово недоступна");
                    if (manual) TouchHaptics.show(activity,
                            new AlertDialog.Builder(activity).setTitle("Оновлення Вулика")
                            .setMessage("Не вдалося перевірити оновлення. Перевір інтернет. Якщо серверний модуль оновлень ще не встановлено — встанови його й спробуй знову.")
                            .setPositiveButton("Гаразд", null));
                });
            }
        });
    }

    /**
     * Redirects are not followed, so any 3xx response fails the 200 check. The content type must
     * start with application/json in any case, and parameters such as charset are allowed.
     */
    private String fetch() throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(home + "android/app-update").openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(15_000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "ZennerenAndroid/" + BuildConfig.VERSION_NAME);
        try {
            if (connection.getResponseCode() != 200) throw new IOException("Feed unavailable");
            String type = connection.getContentType();
            if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("application/json"))
                throw new IOException("Not JSON");
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] data = new byte[4096]; int read;
                while ((read = input.read(data)) != -1) {
                    // The size is checked before each write; for example, 65,000 buffered bytes
                    // plus a 4,096-byte read gives 69,096 > 65,536 and aborts.
                    if (out.size() + read > 65536) throw new IOException("Feed too large");
                    out.write(data, 0, read);
                }
                // Always decoded as UTF-8, whatever charset the header names.
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally { connection.disconnect(); }
    }

    /**
     * Skipped when not resumed, without window focus, or while About is showing. Download offers
     * repeat on every check, while install offers appear once per release.
     */
    private void offer(Info info, boolean downloaded) {
        if (!resumed || !activity.hasWindowFocus() || about != null && about.isShowing()) return;
        if (promptedRelease.equals(info.release()) && downloaded) return;
        // Recorded before the dialog is shown, so a dismissed prompt is not shown again on the
        // next focus.
        if (downloaded) promptedRelease = info.release();
        TouchHaptics.show(activity,
                new AlertDialog.Builder(activity).setTitle(downloaded ? "Оновлення готове" : "Нова версія Вулика")
                .setMessage("Версія " + info.version + "\n\n" + info.notes
                        + (downloaded ? "\n\nВстановити зараз?" : "\n\nЗавантажити оновлення?"))
                .setPositiveButton(downloaded ? "Встановити" : "Завантажити", (ignored, button) -> {
                    if (downloaded) install();
                    else download(info, false);
                })
                .setNegativeButton("Пізніше", null));
    }

    /**
     * A pending download with the same or a higher code is refreshed rather than restarted.
     * Otherwise the old pending entry and its files are cleared first.
     */
    private void download(Info info, boolean wifiOnly) {
        Info current = pending();
        if (current != null && current.code >= info.code) { refreshDownload(false); return; }
        try {
            clearPending();
            File target = stage(info);
            // refreshDownload later reads exactly this path for its length check, so a leftover
            // file must not remain.
            if (target.exists() && !target.delete()) throw new IOException("Staging file occupied");
            // The release key in the URL ties the request to the hash the file will be checked
            // against.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(home + "android/app-update.apk?release=" + info.release()));
            request.setTitle("Вулик · оновлення " + info.version);
            request.setDescription("Завантажуємо нову версію Вулика");
            request.setMimeType("application/octet-stream");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            request.setAllowedOverRoaming(false);
            // Roaming is always disallowed; Wi‑Fi-only restricts the allowed network types as
            // well.
            if (wifiOnly) request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
            request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, target.getName());
            long id = downloads.enqueue(request);
            // The JSON and download id are stored together, so a restart resumes through
            // pending(); clearPending already removed the ready flag.
            preferences.edit().putString("pending", info.json).putLong("download", id).apply();
            ready = null; status("Завантажуємо версію " + info.version + (wifiOnly ? " через Wi‑Fi…" : "…"));
        } catch (Exception ignored) { status("Не вдалося почати завантаження. Спробуй ще раз."); }
    }

    /**
     * Re-parses on every call. Unreadable JSON counts as none but stays stored until clearPending.
     */
    private Info pending() {
        String text = preferences.getString("pending", null);
        if (text == null) return null;
        try { return Info.parse(text); } catch (Exception ignored) { return null; }
    }

    /**
     * An app-specific external downloads folder; for example, release 12-0123456789abcdef becomes
     * zenneren-12-0123456789abcdef.bin.
     */
    private File stage(Info info) throws IOException {
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (directory == null) throw new IOException("No download directory");
        return new File(directory, "zenneren-" + info.release() + ".bin");
    }

    /**
     * The retained, verified APK lives in the provider directory, named by release key.
     */
    private File verified(Info info) {
        return new File(UpdateFileProvider.directory(context), info.release() + ".apk");
    }

    /**
     * Removes the DownloadManager entry, the old release's retained and half-copied APKs, and all
     * three keys, then resets ready.
     */
    private void clearPending() {
        Info old = pending(); long id = preferences.getLong("download", -1);
        if (id >= 0) downloads.remove(id);
        if (old != null) {
            verified(old).delete();
            new File(UpdateFileProvider.directory(context), old.release() + ".pending.apk").delete();
        }
        preferences.edit().remove("pending").remove("download").remove("ready").apply();
        ready = null;
    }

    /**
     * Advances the stored download by one step on the worker: it copies and verifies a finished
     * file, reports a running one, or clears a failed or missing one.
     */
    private void refreshDownload(boolean userRequested) {
        Info info = pending(); if (closed || busy || info == null) return;
        // A stored entry whose code is not above the installed one is discarded without any
        // worker job.
        if (info.code <= BuildConfig.VERSION_CODE) { clearPending(); available = null; status("У тебе актуальна версія Вулика"); return; }
        busy = true;
        worker.execute(() -> {
            try {
                File verified = verified(info);
                // Once ready is stored, the copy is skipped; the retained file is still verified
                // again below.
                if (!preferences.getBoolean("ready", false)) {
                    int state;
                    try (Cursor cursor = downloads.query(new DownloadManager.Query()
                            .setFilterById(preferences.getLong("download", -1)))) {
                        // An entry removed from DownloadManager throws here, and the catch clears
                        // the pending state.
                        if (cursor == null || !cursor.moveToFirst()) throw new IOException("Missing download");
                        state = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    }
                    if (state == DownloadManager.STATUS_SUCCESSFUL) {
                        // Copy the finished download into the provider directory and keep it only if it verifies.
                        File raw = stage(info);
                        // The raw file must match the feed size exactly before it is copied.
                        if (raw.length() != info.bytes) throw new IOException("Wrong length");
                        File directory = UpdateFileProvider.directory(context);
                        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("No update directory");
                        File staged = new File(directory, info.release() + ".pending.apk");
                        try (FileInputStream input = new FileInputStream(raw);
                             FileOutputStream output = new FileOutputStream(staged)) {
                            byte[] buffer = new byte[32768]; int read; long copied = 0;
                            while ((read = input.read(buffer)) != -1) {
                                copied += read;
                                // Bytes are counted before writing, so the copy never grows past
                                // info.bytes even if the source does.
                                if (copied > info.bytes) throw new IOException("Oversized APK");
                                output.write(buffer, 0, read);
                            }
                            // Flushes to disk before the file is verified and renamed.
                            output.getFD().sync();
                        }
                        // After a successful rename the staged name no longer exists, so the
                        // finally block only deletes leftovers from a failed check.
                        try {
                            verify(staged, info);
                            if (!staged.renameTo(verified)) throw new IOException("Cannot retain APK");
                        } finally { staged.delete(); }
                        // The ready flag is set before the entry is removed. A crash in between
                        // skips the copy on the next run and re-verifies the retained file.
                        preferences.edit().putBoolean("ready", true).apply();
                        downloads.remove(preferences.getLong("download", -1));
                    } else if (state == DownloadManager.STATUS_FAILED) throw new IOException("Download failed");
                    else { ui(() -> { busy = false; status("Оновлення завантажується. Через Wi‑Fi воно продовжиться автоматично."); }); return; }
                }
                // Runs on every refresh, so a retained file changed since the last check is
                // caught.
                verify(verified, info);
                ui(() -> { busy = false; ready = info; status("Версія " + info.version + " готова до встановлення"); offer(info, true); });
            } catch (Exception ignored) {
                ui(() -> {
                    busy = false; clearPending();
                    status("Оновлення не пройшло перевірку або завантаження перерване. Перевір його ще раз.");
                    // The toast appears only for button presses and shows the status just set.
                    if (userRequested) Toast.makeText(activity, status, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    // Checks size, hash, package identity, version and signing certificates against the installed app.
    private void verify(File file, Info info) throws Exception {
        // The cheap size and hash checks run before the archive is parsed.
        if (file.length() != info.bytes || !UpdatePolicy.sha256(file).equals(info.sha)) throw new IOException("APK hash mismatch");
        PackageManager manager = context.getPackageManager();
        // SDK 28 and later read signing certificates; older versions use the legacy signatures
        // field.
        int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo current = manager.getPackageInfo(context.getPackageName(), flags);
        PackageInfo candidate = manager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        // An unparseable archive yields null, and an APK that needs a newer SDK is rejected too.
        if (candidate == null || candidate.applicationInfo == null
                || candidate.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT)
            throw new IOException("Invalid APK");
        // On SDK 28 and later the full long version code is read; older versions use the int
        // field.
        long versionCode = Build.VERSION.SDK_INT >= 28 ? candidate.getLongVersionCode() : candidate.versionCode;
        // Package, version code, version name and both sets of signer digests go to
        // UpdatePolicy.matchesArchive together.
        if (!UpdatePolicy.matchesArchive(context.getPackageName(), info.code, info.version,
                candidate.packageName, versionCode, candidate.versionName, signers(current), signers(candidate)))
            throw new IOException("APK identity mismatch");
    }

    /**
     * Returns hex SHA-256 digests of each signer certificate, or an empty set when none are
     * available. On SDK 28 and later it reads the current APK contents signers.
     */
    private Set<String> signers(PackageInfo info) throws Exception {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= 28)
            signatures = info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
        else signatures = info.signatures;
        Set<String> result = new HashSet<>();
        if (signatures != null) for (Signature signature : signatures)
            result.add(UpdatePolicy.hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        return result;
    }

    /**
     * Requires a ready entry. Without install permission it sends the user to settings and
     * returns; otherwise it re-verifies the file on the worker just before launch.
     */
    private void install() {
        Info info = ready; if (info == null || busy || !BuildConfig.DEBUG) return;
        if (!context.getPackageManager().canRequestPackageInstalls()) {
            TouchHaptics.show(activity,
                    new AlertDialog.Builder(activity).setTitle("Дозволити оновлення Вулика")
                    .setMessage("У налаштуваннях Android дозволь Вулику встановлювати оновлення. Потім повернися й натисни «Встановити оновлення».")
                    .setPositiveButton("Відкрити налаштування", (ignored, button) -> activity.startActivity(
                            new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + context.getPackageName()))))
                    .setNegativeButton("Пізніше", null));
            return;
        }
        busy = true;
        worker.execute(() -> {
            try {
                File file = verified(info); verify(file, info);
                ui(() -> {
                    // If the activity was paused during verification, the installer is not
                    // launched; pressing the button again retries.
                    busy = false; if (!resumed) return;
                    Uri uri = UpdateFileProvider.uri(context, file);
                    Intent intent = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The URI is also put in ClipData, so the read grant covers it there as well.
                    intent.setClipData(ClipData.newRawUri("zenneren-update", uri));
                    try { activity.startActivity(intent); }
                    catch (Exception ignored) { status("Не вдалося відкрити встановлення Android"); }
                });
            } catch (Exception ignored) {
                // A file that fails re-verification is discarded with the rest of the pending
                // state.
                ui(() -> { busy = false; clearPending();
                    status("Файл оновлення пошкоджено. Перевір оновлення ще раз."); });
            }
        });
    }
}
