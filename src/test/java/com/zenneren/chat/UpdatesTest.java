/*
 * Tests the About dialog and the updater: the page's about link opening the dialog, the installer
 * reading an update file through UpdateFileProvider, and manual update checks against a feed
 * served over HTTPS from a local server. about() builds that server from a test keystore and swaps
 * the default HTTPS socket factory so the updater trusts it. stop() restores the saved factory and
 * stops the server after each test. The check's result arrives off the test's direct path, so
 * await polls the dialog's views until the wanted status text appears.
 */
package com.zenneren.chat;

import static com.zenneren.chat.Portal.HOME;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;
import android.net.Uri;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    /**
     * 64 lowercase hex characters, and its first 16 are the hex part of the release id that
     * appears in the download URL.
     */
    private static final String SHA = "0123456789abcdef".repeat(4);
    /**
     * Saved when the test instance is built, before about() replaces the default, so stop() can
     * put it back.
     */
    private final SSLSocketFactory systemSockets = HttpsURLConnection.getDefaultSSLSocketFactory();
    private HttpsServer server;
    /**
     * Volatile because the server's handler thread reads the value that the test thread writes.
     */
    private volatile String feed;

    @Test public void thePageOpensAbout() {
        MainActivity activity = Portal.start().get();
        // The about path is stopped: it opens the dialog, and the WebView stays on home.
        assertTrue(Portal.navigate(activity, HOME + "app/about"));
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Про програму · Вулик", shadowOf(about).getTitle().toString());
        // The dialog's view tree holds two switches and the check button.
        assertEquals(2, views(about).stream().filter(view -> view instanceof Switch).count());
        assertNotNull(withText(about, "Перевірити оновлення"));
        assertEquals(HOME, shadowOf(Portal.web(activity)).getLastLoadedUrl());
        Button close = about.getButton(AlertDialog.BUTTON_POSITIVE);
        shadowOf(Looper.getMainLooper()).idle();
        // A down at x 1, then a move and an up at x -99, far outside the button, cancel the press,
        // so no haptic feedback is recorded (-1).
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            close.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, action == MotionEvent.ACTION_DOWN ? 1 : -99, 1, 0));
        assertEquals(-1, shadowOf(close).lastHapticFeedbackPerformed());
        // A plain down and up at the same point is a click: it plays the virtual-key haptic and,
        // once the looper runs, dismisses the dialog.
        close.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        close.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(close).lastHapticFeedbackPerformed());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(about.isShowing());
    }

    @Test public void theInstallerReadsTheVerifiedFileThroughTheProvider() throws Exception {
        MainActivity activity = Portal.start().get();
        // The file is named with the same release id, 12-0123456789abcdef, that the download URL
        // carries.
        File file = new File(UpdateFileProvider.directory(activity), "12-0123456789abcdef.apk");
        assertTrue(file.getParentFile().mkdirs());
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        Uri uri = UpdateFileProvider.uri(activity, file);
        // The authority is the debug package plus .updates, and the first path segment is updates.
        assertEquals("content://com.zenneren.chat.debug.updates/updates/12-0123456789abcdef.apk", uri.toString());
        // Reading through the content resolver shows that the provider serves the file's exact
        // bytes.
        try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(new byte[]{1, 2, 3}, input.readAllBytes());
        }
    }

    @Test public void aManualCheckOffersANewerReleaseForDownload() throws Exception {
        AlertDialog about = about();
        // Code 12 is offered as an update, while the code 9 in the next test counts as the
        // installed version.
        feed = feed(12, "12", SHA);
        check(about, "Доступна версія 0.1.12");
        withText(about, "Завантажити оновлення").performClick();
        DownloadManager downloads = about.getContext().getSystemService(DownloadManager.class);
        // The download id is read from the app-updates preferences under the key download, with -1
        // as the default when it is absent.
        long id = about.getContext().getSharedPreferences("app-updates", 0).getLong("download", -1);
        // The request is the feed path plus .apk, with the release id as a query parameter.
        assertEquals("https://localhost:" + server.getAddress().getPort() + "/android/app-update.apk?release=12-0123456789abcdef",
            shadowOf(shadowOf(downloads).getRequest(id)).getUri().toString());

        // The finished file has the wrong length: the download is cleared with its failure.
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Completion is announced for that id by broadcast, the way DownloadManager reports it.
        about.getContext().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        await(about, "Оновлення не пройшло перевірку або завантаження перерване. Перевір його ще раз.");
        // No requests are left, which shows that the failed download was removed.
        assertEquals(0, shadowOf(downloads).getRequestCount());
    }

    @Test public void aCheckAtTheInstalledVersionOrOfABadFeedSaysSo() throws Exception {
        AlertDialog about = about();
        feed = feed(9, "9", SHA);
        check(about, "У тебе актуальна версія Вулика");
        // The three bad feeds are schema 2, a version code sent as a JSON string, and an uppercase
        // hash; each one ends in the temporarily-unavailable status.
        for (String bad : new String[]{feed(12, "12", SHA).replace("\"schema\":1", "\"schema\":2"),
                feed(12, "\"12\"", SHA), feed(12, "12", SHA.toUpperCase())}) {
            feed = bad;
            check(about, "Перевірка тимчасово недоступна");
        }
    }

    /**
     * code fills the version name 0.1.code, while quotedCode is written raw as the JSON
     * versionCode, so passing it in quotes makes it a string.
     */
    private static String feed(int code, String quotedCode, String sha) {
        return "{\"schema\":1,\"packageName\":\"com.zenneren.chat.debug\",\"versionCode\":" + quotedCode
            + ",\"versionName\":\"0.1." + code + "\",\"minSdk\":26,\"sizeBytes\":4096,\"sha256\":\"" + sha
            + "\",\"notes\":\"Нове\"}";
    }

    // About from AppUpdates made as MainActivity makes it, with home at a local HTTPS server.
    private AlertDialog about() throws Exception {
        // The classpath keystore supplies both the server's key and the client's trust anchors, so
        // the client trusts the certificate that the server presents.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = getClass().getResourceAsStream("/localhost.p12")) { keys.load(input, "zenneren".toCharArray()); }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "zenneren".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        // Replacing the process-wide default makes the updater's HTTPS connections use this
        // context.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // Port 0 lets the system pick a free port, which is read back later from getAddress.
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/android/app-update", exchange -> {
            // The feed is read at request time, so a test can change it between checks.
            byte[] body = feed.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // A second activity is started as the context for AppUpdates, whose home is the local
        // server.
        new AppUpdates(Portal.start().get(), "https://localhost:" + server.getAddress().getPort() + "/").showAbout();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void check(AlertDialog about, String status) throws Exception {
        withText(about, "Перевірити оновлення").performClick();
        await(about, status);
    }

    // The check runs on the updater's worker; its result reaches the dialog through the main looper.
    private static void await(AlertDialog about, String status) throws Exception {
        // Up to 500 tries of 20 ms, about ten seconds, are made before the assertion fails with
        // the status as its message.
        for (int tries = 0; tries < 500 && withText(about, status) == null; tries++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(status, withText(about, status));
    }

    // The dialog's text view, switch or button that shows text.
    private static TextView withText(AlertDialog dialog, String text) {
        // Only an exact match of the whole text counts; the first hit in tree order is returned,
        // or null when there is none.
        return views(dialog).stream().filter(view -> text.equals(view.getText().toString())).findFirst().orElse(null);
    }

    private static List<TextView> views(AlertDialog dialog) {
        List<TextView> found = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), found);
        return found;
    }

    private static void collect(View view, List<TextView> found) {
        // A depth-first walk from the decor view; switches and buttons are found because they
        // extend TextView.
        if (view instanceof TextView text) found.add(text);
        if (view instanceof ViewGroup group)
            for (int index = 0; index < group.getChildCount(); index++) collect(group.getChildAt(index), found);
    }

    @After public void stop() {
        HttpsURLConnection.setDefaultSSLSocketFactory(systemSockets);
        // server is still null in tests that never call about().
        if (server != null) server.stop(0);
    }
}
