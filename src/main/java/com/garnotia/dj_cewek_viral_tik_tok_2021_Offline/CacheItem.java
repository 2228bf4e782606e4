/*
 * A mutable per-URI record. The defaults are READY, empty paths, unpinned and zero progress, and
 * AudioCacheMap treats an empty filePath as meaning no stored path.
 */
package com.garnotia.dj_cewek_viral_tik_tok_2021_Offline;

/**
 * The state an AudioCacheMap keeps for one URI. "Cached" is the pinned mark, which a finished
 * download sets and a deletion clears.
 */
public class CacheItem {
    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    CacheStatus status = CacheStatus.READY;
    String filePath = "";
    String partialPath = "";
    boolean pinned;
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
