/*
 * Loads a saved cache map from app-private storage on the IntentService worker thread and hands it
 * to AudioCacheService.registerMap. It announces the outcome as a local broadcast whose action is
 * BROADCAST_PREFIX followed by LOADED, FILE_NOT_FOUND or ERROR. The static read method is also
 * used directly by AudioCacheUpdater when no map is registered under a name.
 */
package com.garnotia.dj_cewek_viral_tik_tok_2021_Offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map and registers it under that name with
 * AudioCacheService.registerMap. Replies LOADED, FILE_NOT_FOUND or ERROR, with FILENAME and
 * MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_MERGE_AND_DELETE = "com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.MERGE_AND_DELETE";
    static final String BROADCAST_PREFIX = "com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    /**
     * The new map has the default size limit and no delete listener. readFrom puts entries
     * straight into the map without eviction, so every saved line is kept.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        map.readFrom(context.openFileInput(filename));
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        // ERROR stays the result for any IOException other than a missing file, and that includes
        // a malformed line, which readFrom reports as an IOException.
        String result = "ERROR";
        try {
            AudioCacheService.registerMap(filename, read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent reply = new Intent(BROADCAST_PREFIX + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheSaver.EXTRA_FILENAME, filename);
        // The merge flag is only echoed back for the receiver to act on; this service does nothing
        // else with it, and it defaults to false.
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
