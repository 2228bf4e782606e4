/*
 * Downloads one queued request at a time: each request intent carries FROM_URI, TO_PATH, a
 * TIMESTAMP and options, and onHandleIntent runs them in order on the IntentService worker thread.
 * It writes into the partial path from AudioCacheMap.partialPathOf and renames that file onto
 * TO_PATH only when the whole body has arrived. Every step is reported as a local broadcast built
 * by createBroadcast. Cancels go through onStartCommand, which runs on the main thread before the
 * intent is queued, into cancelTimes; the worker checks that map before connecting, after every
 * read and again before the rename.
 */
package com.garnotia.dj_cewek_viral_tik_tok_2021_Offline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on the IntentService worker thread. The
 * bytes go to the partial file AudioCacheMap names for TO_PATH and are moved to TO_PATH once
 * complete. A cancel must reach the download already running, so onStartCommand handles it on the
 * main thread: it stops every download of that URI requested before the cancel.
 */
public class FileDownloader extends IntentService {

    static final String PACKAGE_NAME = "com.garnotia.dj_cewek_viral_tik_tok_2021_Offline";
    static final String ACTION_CANCEL = PACKAGE_NAME + ".FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADING = PACKAGE_NAME + ".FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = PACKAGE_NAME + ".FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = PACKAGE_NAME + ".FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = PACKAGE_NAME + ".FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = PACKAGE_NAME + ".FileDownloader.broadcast.ERROR";
    static final String EXTRA_FROM_URI = PACKAGE_NAME + ".extra.FROM_URI";
    static final String EXTRA_TO_PATH = PACKAGE_NAME + ".extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = PACKAGE_NAME + ".extra.ACCEPT_HEADER";
    static final String EXTRA_AUTOPLAY = PACKAGE_NAME + ".extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = PACKAGE_NAME + ".extra.AUTOPLAY_INTENT";
    static final String EXTRA_AUDIO_CACHE_FILENAME = PACKAGE_NAME + ".extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_TIMESTAMP = PACKAGE_NAME + ".extra.TIMESTAMP";
    static final String EXTRA_OVERWRITE = PACKAGE_NAME + ".extra.OVERWRITE";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PACKAGE_NAME + ".extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Both values are longs; TOTAL_BYTES is -1 when the server sends no Content-Length, because
     * getContentLengthLong returns -1 then.
     */
    static final String EXTRA_PROGRESS_BYTES = PACKAGE_NAME + ".extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = PACKAGE_NAME + ".extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = PACKAGE_NAME + ".extra.ERROR_MESSAGE";

    /**
     * A PROGRESS broadcast is sent each time this many more bytes have arrived.
     */
    static final int PROGRESS_STEP_BYTES = 64 * 1024;
    /**
     * Used for both the connect timeout and each read; a timeout is a SocketTimeoutException,
     * which is an IOException, so it ends in an ERROR broadcast.
     */
    static final int TIMEOUT_MILLISECS = 15000;

    /**
     * The time of the latest cancel for each URI, written on the main thread and read by the
     * worker.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
    /**
     * Set in onCreate, which runs before any intent is handled; broadcasts sent through it stay
     * inside this process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * IntentService uses the name given here for its worker thread.
     */
    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without TIMESTAMP is stamped now, so it stops every request of that URI
            // already stamped. An entry is only ever replaced by a later cancel and is never
            // removed.
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // The cancel intent is still queued, and onHandleIntent ignores it when it arrives.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A request counts as cancelled when a cancel for the same URI carries an equal or later time.
     * For example, a request stamped 1000 is stopped by a cancel at 1500, but a new request
     * stamped 2000 is not. A request without TIMESTAMP reads as 0 and is stopped by any cancel
     * recorded for its URI.
     */
    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        return (cancelTime != null) && (timestamp <= cancelTime);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents reach this method as well, because super.onStartCommand queued them.
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        final File destination = new File(toPath);
        // A request cancelled while it waited in the queue ends here, before any connection is
        // opened.
        if (isCancelled(fromUri, timestamp)) {
            broadcast(intent, BROADCAST_CANCELLED);
            return;
        }
        // Without OVERWRITE, an existing destination counts as done: DOWNLOADED is sent, with the
        // autoplay extras, and nothing is fetched.
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && destination.exists()) {
            broadcastDownloaded(intent);
            return;
        }
        // Writing into the partial file keeps incomplete bytes away from TO_PATH, so anyone
        // reading TO_PATH only ever sees a complete file.
        final File partial = new File(AudioCacheMap.partialPathOf(toPath));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // This call sends the request. Any status other than 200, for example 206 or 404, is
            // thrown and becomes an ERROR broadcast.
            final int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + responseCode + " for " + fromUri);
            }
            // "text/html; charset=utf-8" is compared as "text/html".
            String contentType = connection.getContentType();
            // A missing header becomes "" so contains() never gets null. The comparison is exact,
            // so "Text/HTML" does not match "text/html".
            contentType = (contentType == null) ? "" : contentType.split(";")[0].trim();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if ((unacceptable != null) && unacceptable.contains(contentType)) {
                throw new IOException("Unacceptable content type " + contentType + " for " + fromUri);
            }
            final long totalBytes = connection.getContentLengthLong();
            // DOWNLOADING is sent only after the status and type checks pass, so a rejected
            // response goes straight to ERROR.
            broadcast(intent, BROADCAST_DOWNLOADING);
            // If the directory can't be made, the FileOutputStream below throws
            // FileNotFoundException, an IOException, and the request ends in ERROR.
            partial.getParentFile().mkdirs();
            long bytes = 0;
            long reportedBytes = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partial);
            try {
                final byte[] buffer = new byte[8192];
                int count;
                // Cancel is checked after each read, so at most one chunk of up to 8192 bytes is
                // read and not written. A read that is waiting on the server is not interrupted
                // and is ended only by the read timeout.
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled(fromUri, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    // A report goes out whenever at least 64 KiB have arrived since the last one.
                    // With full 8192-byte reads, that is after the 8th read (65536 bytes), then
                    // after the 16th (131072 bytes).
                    if (bytes - reportedBytes >= PROGRESS_STEP_BYTES) {
                        reportedBytes = bytes;
                        broadcastProgress(intent, bytes, totalBytes);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // This catches a cancel that broke the loop and one that arrived after the last read.
            // In both cases the partial bytes are dropped and nothing reaches TO_PATH.
            if (isCancelled(fromUri, timestamp)) {
                partial.delete();
                broadcast(intent, BROADCAST_CANCELLED);
                return;
            }
            // The final report carries the exact total even when it is under one step, so a
            // listener can show completion.
            broadcastProgress(intent, bytes, totalBytes);
            if (!partial.renameTo(destination)) {
                throw new IOException("Unable to move " + partial + " to " + destination);
            }
            broadcastDownloaded(intent);
        } catch (IOException e) {
            partial.delete();
            final Intent error = createBroadcast(intent, BROADCAST_ERROR);
            error.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
            broadcaster.sendBroadcast(error);
        } finally {
            // This runs on every path, including the return after a cancel.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Every broadcast names the URI, the destination and the cache file the request came for.
     */
    private Intent createBroadcast(Intent request, String action) {
        final Intent intent = new Intent(action);
        // LocalBroadcastManager only delivers to filters that contain all of an intent's
        // categories, so receivers must list CATEGORY_DEFAULT, as AudioCacheServiceTest does.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    private void broadcast(Intent request, String action) {
        broadcaster.sendBroadcast(createBroadcast(request, action));
    }

    private void broadcastProgress(Intent request, long bytes, long totalBytes) {
        final Intent intent = createBroadcast(request, BROADCAST_PROGRESS);
        intent.putExtra(EXTRA_PROGRESS_BYTES, bytes);
        // totalBytes may be -1 when the length is unknown, so receivers must not divide by it
        // unchecked.
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastDownloaded(Intent request) {
        final Intent intent = createBroadcast(request, BROADCAST_DOWNLOADED);
        // The autoplay choice and PendingIntent go back to the receiver unchanged; without them
        // the broadcast carries false and null.
        intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        intent.putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        broadcaster.sendBroadcast(intent);
    }
}
