/*
 * Keeps per-URI cache state in an access-ordered LinkedHashMap and derives the file paths for
 * downloads. Setters create an entry on first use through getOrCreate, which then evicts if the
 * map has grown past maxSize. Getters never create entries and fall back to a fresh default
 * CacheItem. writeTo and readFrom turn the map into tab-separated UTF-8 lines and back, and
 * mergeFrom folds in another map's missing entries.
 */
package com.garnotia.dj_cewek_viral_tik_tok_2021_Offline;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries, keyed by URI, in least recently used order. Every method is synchronized,
 * since the saver, loader and updater read and write maps on their own worker threads.
 * <p/>
 * Past maxSize entries, the least recently used unpinned entry is dropped and its file deleted;
 * mapDeleteListener hears of that deletion.
 */
public class AudioCacheMap {
    /**
     * A shared map with a limit of zero; getters on it return fresh default items.
     */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    public interface MapDeleteListener {
        void onMapFileDeleted(String key, String path, boolean success);
    }

    StatusListener statusListener;
    MapDeleteListener mapDeleteListener;

    private final int maxSize;
    /**
     * The true third argument makes get and put move an entry to the end, so the first entry in
     * iteration order is always the least recently used one.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int maxSize, MapDeleteListener mapDeleteListener) {
        this.maxSize = maxSize;
        this.mapDeleteListener = mapDeleteListener;
    }

    /**
     * The files of the download being written are named after the file they become, so a
     * partial file is never taken for a finished one.
     */
    static String partialPathOf(String filePath) {
        return filePath + ".part";
    }

    /**
     * The app's own external files folder, found by its path, so no Context is needed.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio").getPath();
    }

    private CacheItem getOrCreate(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            // Eviction runs only when a key is new, so updating an existing entry never drops
            // another entry.
            evict(key);
        }
        return item;
    }

    /**
     * Removes at most one entry per call: the oldest one that is neither pinned nor the entry just
     * added. If every other entry is pinned, the map stays over its limit. For example, with
     * maxSize 2 and entries a (pinned) and b, adding c makes the size 3, a is skipped and b is
     * removed.
     */
    private void evict(String newKey) {
        if (items.size() <= maxSize) {
            return;
        }
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, CacheItem> entry = it.next();
            if (!entry.getValue().pinned && !entry.getKey().equals(newKey)) {
                it.remove();
                // The private overload takes the item directly, so the path can still be derived
                // after the entry has been removed from the map.
                File file = new File(getFilePath(entry.getKey(), entry.getValue()));
                // The listener hears only of files that existed; success is the result File.delete
                // returned.
                if (file.exists()) {
                    boolean success = file.delete();
                    if (mapDeleteListener != null) {
                        mapDeleteListener.onMapFileDeleted(entry.getKey(), file.getPath(), success);
                    }
                }
                return;
            }
        }
    }

    public synchronized void setStatus(String key, CacheItem.CacheStatus status) {
        CacheItem item = getOrCreate(key);
        // The listener fires only on an actual change, so setting the same status again is silent.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setProgress(String key, int progress) {
        getOrCreate(key).progress = progress;
    }

    /**
     * Progress is stored before the status, so a status listener that reads the item back already
     * sees the new progress.
     */
    public synchronized void setProgressWithStatus(String key, int progress, CacheItem.CacheStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setPinned(String key, boolean pinned) {
        getOrCreate(key).pinned = pinned;
    }

    public synchronized void setFilePath(String key, String path) {
        getOrCreate(key).filePath = path;
    }

    public synchronized void setPartialPath(String key, String path) {
        getOrCreate(key).partialPath = path;
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        return getCacheItem(key).status;
    }

    /**
     * A lookup of a known key counts as an access and moves that entry to the end. An unknown key
     * yields a fresh default item that is not stored.
     */
    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        // Cached means pinned; a DOWNLOADED status alone does not count.
        return getCacheItem(key).pinned;
    }

    public synchronized String getFilePath(String key) {
        return getFilePath(key, getCacheItem(key));
    }

    /**
     * A stored path wins. Otherwise the name is the hex hashCode of the whole key, an underscore,
     * and the key's last path segment with every character outside letters, digits, dot,
     * underscore and hyphen replaced by an underscore. For example, a key ending in "/a b.mp3"
     * gives "<hex>_a_b.mp3". A key with no slash uses the whole key, because lastIndexOf returns
     * -1.
     */
    private String getFilePath(String key, CacheItem item) {
        if (item.filePath.length() > 0) {
            return item.filePath;
        }
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    public synchronized String getPartialPath(String key) {
        return getCacheItem(key).partialPath;
    }

    public synchronized String createPartialPath(String key) {
        // Derived from the final path, not read from the stored partialPath.
        return partialPathOf(getFilePath(key));
    }

    /**
     * Adds the other map's entries that this one lacks.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // The other map is copied under its own lock, and that lock is released before this map is
        // locked, so the two locks are never held together.
        synchronized (other) {
            copy = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                // Existing entries win. Added entries share the same CacheItem objects as the
                // other map, so later changes through either map show in both.
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                    evict(entry.getKey());
                }
            }
        }
    }

    /**
     * One line an entry, least recently used first: key, status, pinned, progress, file path and
     * partial path, separated by tabs.
     */
    synchronized void writeTo(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            writer.write(entry.getKey() + "\t" + item.status.name() + "\t" + item.pinned + "\t" + item.progress
                    + "\t" + item.filePath + "\t" + item.partialPath + "\n");
        }
        // Closing the writer flushes it and also closes the caller's stream.
        writer.close();
    }

    synchronized void readFrom(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // The -1 limit keeps trailing empty fields. A line such as key, READY, false, 0
                // with two empty paths therefore still splits into six fields.
                String[] fields = line.split("\t", -1);
                if (fields.length != 6) {
                    throw new IOException("Malformed cache entry: " + line);
                }
                CacheItem item = new CacheItem();
                item.status = CacheItem.CacheStatus.valueOf(fields[1]);
                item.pinned = Boolean.parseBoolean(fields[2]);
                item.progress = Integer.parseInt(fields[3]);
                item.filePath = fields[4];
                item.partialPath = fields[5];
                items.put(fields[0], item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        } finally {
            reader.close();
        }
    }
}
