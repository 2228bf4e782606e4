/*
 * Fetches at most maxBytes from the start of a URL. start() runs the request on a new thread, and
 * cancel(), called from any thread, sets a volatile flag that the read loop checks before each
 * read. Each run that returns normally or hits an IOException ends in exactly one callback call on
 * that thread: either onResponse with the status and bytes, or onError with a negative code.
 */
package com.garnotia.dj_cewek_viral_tik_tok_2021_Offline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Fetches the start of a file, at most maxBytes, on a thread of its own, and reports to its
 * callback on that thread.
 */
final class PageRequest implements Runnable {
    interface Callback {
        void onResponse(PageResponse response);

        void onError(String message, int errorCode);
    }

    /**
     * The codes are negative so they can't be mistaken for HTTP statuses.
     */
    static final int ERROR_IO = -1;
    static final int ERROR_CANCELLED = -2;
    static final int ERROR_TIMEOUT = -3;
    static final int TIMEOUT_MILLISECS = 10000;

    private final String url;
    private final int maxBytes;
    private final Callback callback;
    private volatile boolean cancelled;

    PageRequest(String url, int maxBytes, Callback callback) {
        this.url = url;
        this.maxBytes = maxBytes;
        this.callback = callback;
    }

    void start() {
        new Thread(this, "PageRequest").start();
    }

    void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            // The range is inclusive, so maxBytes 4096 asks for "bytes=0-4095". A server that
            // ignores Range answers 200 with the whole body, and the loop below still stops at
            // maxBytes.
            connection.setRequestProperty("Range", "bytes=0-" + (maxBytes - 1));
            final int statusCode = connection.getResponseCode();
            final ByteArrayOutputStream data = new ByteArrayOutputStream();
            // For statuses of 400 and above the body is not read, and the response arrives with
            // empty data instead of as an error.
            if (statusCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                InputStream in = connection.getInputStream();
                final byte[] buffer = new byte[8192];
                int count;
                // Each read asks for no more than what remains, so data never exceeds maxBytes.
                // For example, maxBytes 10000 gives one read of up to 8192 bytes, then one of up
                // to 1808.
                while (!cancelled && (data.size() < maxBytes) && ((count = in.read(buffer, 0, Math.min(buffer.length, maxBytes - data.size()))) != -1)) {
                    data.write(buffer, 0, count);
                }
                in.close();
            }
            // A cancel that lands after the bytes were read still discards them and reports
            // ERROR_CANCELLED.
            if (cancelled) {
                callback.onError("Cancelled", ERROR_CANCELLED);
            } else {
                callback.onResponse(new PageResponse(statusCode, data.toByteArray()));
            }
        } catch (SocketTimeoutException e) {
            callback.onError(e.toString(), ERROR_TIMEOUT);
        } catch (IOException e) {
            callback.onError(e.toString(), ERROR_IO);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
