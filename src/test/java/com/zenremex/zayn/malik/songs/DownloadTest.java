/*
 * Runs AudioCacheService under Robolectric through ServiceHost against a loopback HTTP server that
 * answers every request with the same bytes, then checks what each download leaves behind: status
 * and result broadcasts, the cached file, the notifications, and the already-in-cache and
 * overwrite paths. setUp starts the server on a free port and starts the service with START before
 * each test, and tearDown destroys the services still running and stops the server. Each request's
 * Accept header goes into accepted, so a test can count how many downloads actually reached the
 * network.
 */
package com.zenremex.zayn.malik.songs;

import static com.zenremex.zayn.malik.songs.AudioCacheServiceTest.CACHE;
import static com.zenremex.zayn.malik.songs.AudioCacheServiceTest.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Thirty bytes long, so a finished download reports a progress of 30, which the first test
     * checks.
     */
    private static final byte[] AUDIO = "audio bytes served by the test".getBytes();
    /**
     * One entry per HTTP request, filled on the server's thread; its size is the number of
     * requests made.
     */
    private final List<String> accepted = new ArrayList<String>();
    private HttpServer server;
    private ServiceHost host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Serves AUDIO as audio/mpeg, as text/html for a .html path, and with 404 for /missing.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accepted.add(exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // The body is written even with a 404, so the service has to go by the status code
            // rather than by whether any bytes arrived.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.start();
        // The host records only these four actions, and sent() matches on the suffix, so the tests
        // pass short names such as "broadcast.DOWNLOADED".
        host = new ServiceHost(CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE",
         CACHE + "broadcast.ERROR", CACHE + "broadcast.STATUS_CHANGE");
        // The tests keep this instance to query the cache and to call queueDownload and
        // setCurrentFile directly.
        service = host.start(new Intent(CACHE + "action.START", null, host.app, AudioCacheService.class));
    }

    @After
    public void tearDown() {
        host.close();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent download(String url) {
        return new Intent(CACHE + "action.DOWNLOAD", null, host.app, AudioCacheService.class)
         .putExtra(EXTRA + "FROM_URI", url);
    }

    /**
     * Collects, in broadcast order, the STATUS extra of each status change whose FILE extra equals
     * the key, so other URLs' changes are left out.
     */
    private List<String> statuses(String key) {
        List<String> statuses = new ArrayList<String>();
        for (Intent intent : host.sent("broadcast.STATUS_CHANGE")) {
            if (key.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    @Test
    public void downloadsIntoTheCache() throws Exception {
        // Registered after the service's receiver, so it sees the notification that PROGRESS made.
        final NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        final List<Notification> shown = new ArrayList<Notification>();
        final List<Notification> foreground = new ArrayList<Notification>();
        IntentFilter filter = new IntentFilter("com.zenremex.zayn.malik.songs.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Captured at each progress broadcast, so shown and foreground hold one entry per
                // progress step, in order.
                shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
                foreground.add(shadowOf(service).getLastForegroundNotification());
            }
        }, filter);
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        String url = url("/song.mp3");
        // host.start hands the intent to the service, idles the loopers so the broadcasts arrive,
        // then runs any services started on the way.
        host.start(download(url).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));

        assertEquals("Downloading", foreground.get(0).extras.getString(Notification.EXTRA_TITLE));
        // The last progress step equals the full body length, 30 bytes, which shows that the whole
        // response was counted.
        assertEquals(AUDIO.length, shown.get(shown.size() - 1).extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("Downloading", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        // Traces the item from queued to downloading to downloaded, in that order.
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses(url).toString());
        Intent downloaded = host.sent("broadcast.DOWNLOADED").get(0);
        assertEquals(url, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(service.getCachePath(url), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getCachePath(url)).toPath()));
        assertEquals("audio/*", accepted.get(0));
        assertTrue(service.isInCache(url));
        assertTrue(shadowOf(service).isForegroundStopped());
        // The autoplay PendingIntent was fired once the download ended.
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        // The second request for a cached URL reports ALREADY_IN_CACHE, and accepted stays at one,
        // so no request was sent.
        host.start(download(url));
        assertEquals(url, host.sent("ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(1, accepted.size());
        assertTrue(shadowOf(service).isForegroundStopped());

        // queueDownload only records a service start; the peek leaves that start in place, and
        // runStarted then consumes and runs it.
        service.queueDownload(url, true, false, null);
        assertTrue(shadowOf(host.app).peekNextStartedService().getBooleanExtra(EXTRA + "OVERWRITE", false));
        host.runStarted();
        // With OVERWRITE set, the cached URL is fetched again, so the server sees a second
        // request.
        assertEquals(2, accepted.size());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void missingAndHtmlAnswersAreNotSaved() throws Exception {
        // Both paths receive the same bytes; one gets a 404 and the other a text/html type, and
        // each must end in ERROR with no file at the cache path.
        for (String url : new String[] {url("/missing.mp3"), url("/page.html")}) {
            host.start(download(url));
            List<Intent> errors = host.sent("broadcast.ERROR");
            // The newest ERROR broadcast names the URL just tried, because earlier iterations add
            // their own.
            assertEquals(url, errors.get(errors.size() - 1).getStringExtra(EXTRA + "FILE"));
            assertNotNull(errors.get(errors.size() - 1).getStringExtra(EXTRA + "ERROR_MESSAGE"));
            assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(url).status);
            assertFalse(new File(service.getCachePath(url)).exists());
        }
    }

    @Test
    public void aDownloadMergedIntoTheCurrentFileIsRecordedOnce() throws Exception {
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        // The current file changes to "merged" after the download is queued but before runStarted
        // lets it run.
        service.setCurrentFile("queued", false);
        String url = url("/song.mp3");
        service.queueDownload(url, false, true, autoplay);
        AudioCacheService.registerCacheMap("merged", new AudioCacheMap(null));
        service.setCurrentFile("merged", true);
        host.runStarted();
        assertEquals(1, host.sent("broadcast.DOWNLOADED").size());
        // Exactly one system broadcast, the autoplay, so it was not fired twice.
        assertEquals(1, shadowOf(host.app).getBroadcastIntents().size());
        assertTrue(service.isInCache(url));
    }

    @Test
    public void recordsADownloadForAnotherCacheFile() throws Exception {
        // The download is queued while A is the current file and runs only after B has become
        // current.
        service.setCurrentFile("A", false);
        String url = url("/song.mp3");
        service.queueDownload(url, false, false, null);
        service.setCurrentFile("B", false);
        host.runStarted();
        Intent downloaded = host.sent("broadcast.DOWNLOADED").get(0);
        assertEquals(url, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        // The URL is not loaded in B's map, even though the download broadcast was sent.
        assertFalse(service.isLoaded(url));
        // The current file was saved when the last download ended.
        assertTrue(host.app.getFileStreamPath("B").exists());

        // LOAD_CACHE reads file A back into the registry, so getCacheMap("A") reflects what was
        // saved for it.
        host.start(new Intent(CACHE + "action.LOAD_CACHE", null, host.app, AudioCacheService.class)
         .putExtra(EXTRA + "FILENAME", "A"));
        assertTrue(AudioCacheService.getCacheMap("A").isDownloaded(url));
        assertEquals(downloaded.getStringExtra(EXTRA + "TO_PATH"), AudioCacheService.getCacheMap("A").getPath(url));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(AudioCacheService.getCacheMap("A").getPath(url)).toPath()));
    }
}
