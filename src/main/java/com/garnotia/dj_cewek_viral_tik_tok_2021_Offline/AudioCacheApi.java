/*
 * Declares the cache operations, keyed by track URI, that the player screen calls on
 * AudioCacheService once its binder has connected.
 */
package com.garnotia.dj_cewek_viral_tik_tok_2021_Offline;

/**
 * The calls the player screen makes on AudioCacheService through its binder.
 */
public interface AudioCacheApi {
    void switchFile(String filename);

    boolean download(String uri);

    void cancelDownload(String uri);

    boolean deleteCachedFile(String uri);

    CacheItem getCacheItem(String uri);

    boolean isCached(String uri);

    String getFilePath(String uri);
}
