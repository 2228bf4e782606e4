/*
 * Records a finished download in a cache map that may not be loaded. It takes the map
 * AudioCacheService has registered under the name, or else reads the saved file, then updates the
 * entry and writes the map back. It runs in the foreground with the saver's notification. The
 * reply action starts as ERROR and is switched to SAVED only after the write succeeds, so any read
 * or write failure leaves it ERROR without the path or autoplay extras.
 */
package com.garnotia.dj_cewek_viral_tik_tok_2021_Offline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Handles SET_DOWNLOADED, its one action: stores a download that finished for a cache file other than the current one: KEY is marked
 * downloaded and pinned at PATH in that file's map (the registered one, else the one on file),
 * which is then saved. Replies SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR with
 * KEY.
 */
public class AudioCacheUpdater extends IntentService {
    static final String EXTRA_KEY = "com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.KEY";
    static final String EXTRA_PATH = "com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.PATH";
    static final String BROADCAST_SAVED = "com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.createNotification(this));
        String filename = intent.getStringExtra(FileDownloader.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent reply = new Intent(BROADCAST_ERROR);
        try {
            // A map read from file here is not registered, so it lives only for this one write.
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                // A missing file throws FileNotFoundException, which is an IOException, so the
                // reply stays ERROR.
                map = AudioCacheLoader.read(this, filename);
            }
            // The path is set before pinning and status. A status listener on a registered map
            // therefore sees a complete entry.
            map.setFilePath(key, path);
            map.setPinned(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
            reply.setAction(BROADCAST_SAVED);
            reply.putExtra(EXTRA_PATH, path);
            // The autoplay flag and PendingIntent arrive under FileDownloader's extra names and
            // pass through unchanged for the receiver to act on.
            reply.putExtra(FileDownloader.EXTRA_AUTOPLAY, intent.getBooleanExtra(FileDownloader.EXTRA_AUTOPLAY, false));
            reply.putExtra(FileDownloader.EXTRA_AUTOPLAY_INTENT, (PendingIntent) intent.getParcelableExtra(FileDownloader.EXTRA_AUTOPLAY_INTENT));
        } catch (IOException e) {
            e.printStackTrace();
        }
        stopForeground(true);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
