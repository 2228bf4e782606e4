/*
 * Persists a registered cache map to app-private storage on the IntentService worker thread. It
 * runs in the foreground with an ongoing notification while it writes. The result goes out as a
 * local broadcast, and that broadcast is ERROR also when no map is registered under the name.
 * write and createNotification are shared with AudioCacheUpdater.
 */
package com.garnotia.dj_cewek_viral_tik_tok_2021_Offline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getMap) to the app's private file
 * of that name, and replies SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.FILENAME";
    static final String BROADCAST_SAVED = "com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * The notification of the cache's foreground work, on AudioCacheService's channel.
     */
    static Notification createNotification(Context context) {
        // No title or text is set, only the system download icon, and the notification is ongoing
        // so it cannot be swiped away.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any existing file of that name. writeTo closes the stream after
        // the last line.
        map.writeTo(context.openFileOutput(filename, MODE_PRIVATE));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The foreground state covers the whole write and ends before the reply is sent, whatever
        // the outcome.
        startForeground(R.id.audio_cache_notification, createNotification(this));
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String action = BROADCAST_ERROR;
        AudioCacheMap map = AudioCacheService.getMap(filename);
        if (map != null) {
            try {
                write(this, filename, map);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Passing true also removes the notification.
        stopForeground(true);
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
