/*
 * Receives a key and its new status; the map test shows setPinned and eviction make no call.
 */
package com.garnotia.dj_cewek_viral_tik_tok_2021_Offline;

/**
 * Told of every status change of an entry in an AudioCacheMap.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
