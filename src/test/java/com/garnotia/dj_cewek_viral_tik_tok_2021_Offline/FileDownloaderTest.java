/*
 * Runs AudioCacheService against a local HTTP server and checks the outcome of each download. The
 * server sends a fixed 200,000-byte body, or a short HTML page for paths ending in .html. A
 * receiver turns each local broadcast into a short string in `seen`, so tests can compare ordered
 * status lists and count progress events. Paths starting with /slow stop on two latches partway
 * through the body, which lets a test cancel mid-transfer. tearDown releases both latches before
 * it stops the server, so no handler thread is left blocked.
 */
package com.garnotia.dj_cewek_viral_tik_tok_2021_Offline;

import static com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.CacheItem.CacheStatus.CANCELLED;
import static com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.CacheItem.CacheStatus.DOWNLOADED;
import static com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.CacheItem.CacheStatus.DOWNLOADING;
import static com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.CacheItem.CacheStatus.ERROR;
import static com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.CacheItem.CacheStatus.QUEUED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Package prefix that the service's action and extra names are built from; the receiver and
     * the DOWNLOAD intent both join names onto it.
     */
    private static final String P = "com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.";
    private static final byte[] BODY = new byte[200_000];

    static {
        // A fixed seed gives the same body on every run, so the saved file can be compared byte
        // for byte with BODY.
        new Random(1).nextBytes(BODY);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    /**
     * Each test gets its own cache file name, so a cache map saved by one test is never read by
     * another.
     */
    private final String cacheName = "cache" + System.nanoTime();
    private final List<String> seen = new CopyOnWriteArrayList<>();
    /**
     * Counts every HTTP request the server answers, so a test can prove that a file already on
     * disk was not fetched again.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * `stall` holds a /slow response after its first 1000 bytes, and `closing` holds it after the
     * second 1000.
     */
    private final CountDownLatch stall = new CountDownLatch(1);
    private final CountDownLatch closing = new CountDownLatch(1);
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Builds "<last action segment> <FILE> <STATUS>" when a STATUS extra is present, and
            // "<last action segment> <FROM_URI>" otherwise. For example, a STATUS_CHANGE broadcast
            // with FILE=u and STATUS=QUEUED is stored as "STATUS_CHANGE u QUEUED".
            seen.add(action.substring(action.lastIndexOf('.') + 1) + " " + (intent.hasExtra(P + "extra.STATUS")
                    ? intent.getStringExtra(P + "extra.FILE") + " " + intent.getStringExtra(P + "extra.STATUS")
                    : intent.getStringExtra(P + "extra.FROM_URI")));
        }
    };
    /**
     * Written on a server thread and read by the test thread, so it is volatile.
     */
    private volatile String accept;
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Port 0 makes the system pick a free port, and url() reads that port back from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler can block on a latch, so it runs on the cached pool; other requests are then
        // not held up behind a stalled /slow response.
        server.setExecutor(pool);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            String path = exchange.getRequestURI().getPath();
            boolean html = path.endsWith(".html");
            byte[] body = html ? "<html></html>".getBytes() : BODY;
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full length is announced up front, even when the body is then written in pieces.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            int sent = 0;
            if (path.startsWith("/slow")) {
                // On /slow, the handler writes 1000 bytes and waits on `stall`, then writes 1000
                // more (sent = 2000) and waits on `closing`, then sends the last 198,000.
                for (CountDownLatch latch : new CountDownLatch[]{stall, closing}) {
                    out.write(body, sent, 1000);
                    out.flush();
                    sent += 1000;
                    try {
                        latch.await();
                    } catch (InterruptedException e) {
                        // pool.shutdownNow interrupts a waiting handler, and the handler then ends
                        // the exchange with an IOException instead of writing the rest.
                        throw new IOException(e);
                    }
                }
            }
            // Sends whatever is left: the whole body when `sent` is 0, or the remainder after the
            // two /slow chunks.
            out.write(body, sent, body.length - sent);
            out.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_PROGRESS);
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // A filter only matches an intent if it lists every category that intent carries, so
        // CATEGORY_DEFAULT is added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        service = host.service(AudioCacheService.class);
        // Points the service at this test's cache file before any download, so the saved map
        // appears at getFileStreamPath(cacheName).
        service.switchFile(cacheName);
    }

    @After
    public void tearDown() {
        // Releases any /slow handler still waiting, so server.stop and pool shutdown do not leave
        // a thread parked on a latch.
        stall.countDown();
        closing.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        host.destroy(AudioCacheService.class);
        server.stop(0);
        pool.shutdownNow();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private CacheItem.CacheStatus settle(String uri) {
        // Runs the host until the item has left QUEUED and DOWNLOADING, then returns the final
        // state: DOWNLOADED, CANCELLED or ERROR.
        host.runUntil(() -> {
            CacheItem.CacheStatus status = service.getCacheItem(uri).status;
            return status != QUEUED && status != DOWNLOADING;
        });
        return service.getCacheItem(uri).status;
    }

    private List<String> statuses(String uri) {
        // Picks out one URI's STATUS_CHANGE entries, in the order they arrived, and strips each
        // down to just the status name.
        String prefix = "STATUS_CHANGE " + uri + " ";
        return seen.stream().filter(s -> s.startsWith(prefix))
                .map(s -> s.substring(prefix.length())).collect(Collectors.toList());
    }

    @Test
    public void downloadsPinsSavesAndThenServesFromCache() throws IOException {
        String uri = url("/a.mp3");
        assertTrue(service.download(uri));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        File saved = app.getFileStreamPath(cacheName);
        // Waits for both the foreground stop and the saved cache file, because the file-path and
        // isCached checks below depend on the finished state.
        host.runUntil(() -> shadowOf(service).isForegroundStopped() && saved.exists());
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        File file = new File(service.getFilePath(uri));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertFalse(new File(AudioCacheMap.partialPathOf(file.getPath())).exists());
        assertTrue(service.isCached(uri));
        assertTrue(seen.contains("DOWNLOADED " + uri));
        assertEquals("audio/*", accept);
        long progress = seen.stream().filter(("PROGRESS " + uri)::equals).count();
        // Allows at most one progress broadcast per PROGRESS_STEP_BYTES, plus one. With integer
        // division that is 200,000 / step + 1.
        assertTrue(progress > 0 && progress <= BODY.length / FileDownloader.PROGRESS_STEP_BYTES + 1);

        // A second download of a cached URI reports ALREADY_IN_CACHE, and the service leaves the
        // foreground without making a new request.
        assertTrue(service.download(uri));
        host.runUntil(() -> seen.contains("ALREADY_IN_CACHE " + uri));
        assertTrue(shadowOf(service).isForegroundStopped());
        String present = url("/b.mp3");
        // Writes the body straight to the path the service would use for /b.mp3. The download then
        // settles as DOWNLOADED while the request count stays at 1.
        Files.write(new File(service.getFilePath(present)).toPath(), BODY);
        assertTrue(service.download(present));
        assertEquals(DOWNLOADED, settle(present));
        assertEquals(1, requests.get());
        // Called with these arguments, startDownload fetches the file again even though it is
        // already present, so the request count rises to 2.
        assertTrue(service.startDownload(present, true, false, null));
        assertEquals(DOWNLOADED, settle(present));
        assertEquals(2, requests.get());
    }

    @Test
    public void downloadActionWithAutoplaySendsTheIntentWhenDone() {
        String uri = url("/c.mp3");
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // Drives the download through the service's DOWNLOAD action. Autoplay is on, and the
        // PendingIntent is the one expected to fire once the file is saved.
        app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play));
        host.runUntil(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.PLAY".equals(i.getAction())));
        assertEquals(DOWNLOADED, service.getCacheItem(uri).status);
    }

    @Test
    public void cancelStopsTheRunningDownloadAndLeavesNoFile() {
        String uri = url("/slow.mp3");
        assertTrue(service.download(uri));
        File file = new File(service.getFilePath(uri));
        File partial = new File(AudioCacheMap.partialPathOf(file.getPath()));
        // The partial file exists once the first 1000 bytes have arrived; at that point the server
        // is blocked on `stall`.
        host.runUntil(partial::exists);
        service.cancelDownload(uri);
        // Gives the host one pass, so the cancel is handled while the transfer is still stalled.
        host.runUntil(() -> true);
        // Letting the next chunk through makes the download touch the stream again after the
        // cancel. The handler then waits on `closing` until tearDown.
        stall.countDown();
        assertEquals(CANCELLED, settle(uri));
        assertFalse(partial.exists());
        assertFalse(file.exists());
    }

    @Test
    public void htmlAnswerUnreachableHostAndNoConnectivityFail() throws IOException {
        String html = url("/page.html");
        assertTrue(service.download(html));
        // An HTML response ends in ERROR, and neither a final file nor a partial file is left
        // behind.
        assertEquals(ERROR, settle(html));
        assertFalse(new File(service.getFilePath(html)).exists());
        assertFalse(new File(AudioCacheMap.partialPathOf(service.getFilePath(html))).exists());

        // Binding and then closing a socket yields a local port with nothing listening, so
        // connecting to it is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        String dead = "http://127.0.0.1:" + closed.getLocalPort() + "/d.mp3";
        assertTrue(service.download(dead));
        assertEquals(ERROR, settle(dead));

        // With no active network, download returns false and the service leaves the foreground
        // straight away.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(service.download(url("/e.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
