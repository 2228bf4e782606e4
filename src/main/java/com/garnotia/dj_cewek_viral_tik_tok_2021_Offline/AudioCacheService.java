/*
 * Keeps one current AudioCacheMap of audio items and drives background services around it:
 * FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver read and write maps by
 * filename, and AudioCacheUpdater records downloads that belong to a map other than the current
 * one. Requests come in through onStartCommand or bound calls. Each worker reports back by local
 * broadcast to one of four inner receivers, which update the map and send this service's own
 * AudioCache broadcasts. Shared state includes the static cacheMaps registry of maps by filename,
 * pendingUris with activeDownloadCount for downloads in flight, and the change and save timestamps
 * that decide whether a save is needed.
 */
package com.garnotia.dj_cewek_viral_tik_tok_2021_Offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheService keeps track of the status of all files in the cache.
 * <p/>
 * - downloads are delegated to the FileDownloader service
 * - the FileDownloader broadcasts changes in status, and we listen to those changes and update the cache map
 * - when the AudioCacheService itself is destroyed, it saves the cache map to disk if it has changed
 */

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Static, so every instance of the service in the process sees the same maps. It is created on
     * first registerMap. A null map removes its entry rather than being stored, because
     * ConcurrentHashMap rejects null values.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Assigned in onCreate. Every broadcast helper and receiver registration goes through it, so
     * none of them may run before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Filename of the map held in currentMap. It starts empty, and switchFile treats an empty
     * value as "no file chosen yet", merging the unnamed map into the first file selected.
     */
    private String currentFile = "";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Filename whose save is in flight. startSaver refuses to start a second save for the same
     * name. A saver reply is acted on only when its FILENAME matches this value, which is then
     * reset to empty.
     */
    private String savingFile;
    /**
     * Filename whose normal load is in flight. startLoader skips a name equal to it, and loader
     * replies other than merge-and-delete ones are matched against it.
     */
    private String loadingFile;
    /**
     * When non-empty, a loader is started for this name as soon as the saver reports SAVED,
     * CANCELLED or ERROR for the file in savingFile.
     */
    private String queuedFile = "";
    /**
     * Obtained in onCreate. It is used to create the notification channel and to repost the
     * download notification with progress.
     */
    private NotificationManager notificationManager;
    /**
     * Turns a map's report of a file deletion into a DELETED broadcast on success or an ERROR
     * broadcast with a message on failure. It is attached to each map that becomes current and
     * removed from all registered maps in onDestroy.
     */
    private AudioCacheMap.MapDeleteListener mapDeleteListener = new AudioCacheMap.MapDeleteListener() {
        @Override
        public final void onMapFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Target of every item query and update. It is null only after onDestroy, when the public
     * delegates fall back to empty results.
     */
    private AudioCacheMap currentMap;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Created once and then reused. setContentText and setProgress change this one builder, so
     * each notification built later carries the last text and progress set unless they are set
     * again.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Raised once for each request handed to FileDownloader in startDownload. It is lowered by
     * each finished, cancelled or failed reply counted as this service's own. Each lowering clamps
     * it at zero, and on reaching zero the cache is saved if changed and the foreground state is
     * dropped.
     */
    private int activeDownloadCount;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Compared with lastSaveTime by hasUnsavedChanges. Every status change and every finished load
     * stamps it. lastSaveTime moves only when the saver confirms the file held in savingFile, and
     * then to the time that save started, so changes made while it ran still count as unsaved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Time the latest save was started in startSaver. It is copied into lastSaveTime only when
     * that save's SAVED reply arrives.
     */
    private long saveStartTime;

    /**
     * URIs handed to or reported by FileDownloader whose download has not finished. The set is
     * replaced by null whenever it becomes empty, so every reader checks for null first.
     */
    private Set<String> pendingUris;

    /**
     * When non-null, receives each status change after the STATUS_CHANGE broadcast has been sent.
     */
    private StatusListener externalListener;

    /**
     * Field initialisers, including both listeners, run before this body, so mapDeleteListener is
     * already set here. The status listener is attached only later in onCreate.
     */
    public AudioCacheService() {
        currentMap = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
    }

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Each call counts one more active download and posts the notification under the same id.
     * Repeated calls therefore update one foreground notification instead of adding more.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty filenames are ignored. A null map removes the entry for that filename. For
     * example, registerMap("a", null) after registerMap("a", m) leaves no map under "a".
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty filename, before any map has been registered, or when
     * nothing is stored under that name.
     */
    public static AudioCacheMap getMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Stores a "notfound_" flag for the filename in this service's private preferences.
     * mergeAndDelete reads that flag and skips files carrying it. apply writes the change in the
     * background without blocking.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the filename and records saveStartTime before starting
     * AudioCacheSaver with only the filename as extra. For example, while "a" is saving, a second
     * call for "a" does nothing. A call for "b" starts a new save and replaces savingFile, so a
     * later SAVED reply for "a" no longer matches and is ignored.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(savingFile)) {
                Intent saver = new Intent(this, AudioCacheSaver.class);
                registerMap(filename, map);
                saver.putExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.FILENAME", filename);
                savingFile = filename;
                saveStartTime = System.currentTimeMillis();
                // startForegroundService is used because a service started from the background on
                // newer Android versions must be started this way. The started service then has to
                // enter the foreground promptly.
                android.support.v4.content.ContextCompat.startForegroundService(this, saver);
            }
        }
    }

    /**
     * Makes filename the current cache. With no registered map, a new one is registered and made
     * current at once, and a loader is started; the loaded contents arrive later through the
     * loader receiver. With a registered map, both listeners are moved onto it. When merge is set,
     * the previous current map's entries are merged into the new or registered map unless it is
     * the same object.
     */
    private void switchToFile(String filename, boolean merge) {
        AudioCacheMap map = getMap(filename);
        if (map == null) {
            // The old map is kept so its entries can be merged into the fresh one when merge is
            // set.
            AudioCacheMap previousMap = currentMap;
            currentMap = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
            if (merge && previousMap != null) {
                currentMap.mergeFrom(previousMap);
            }
            // Attaching the listener makes every change on the fresh map stamp lastChangeTime and
            // produce broadcasts, even before the loader answers.
            currentMap.statusListener = statusListener;
            registerMap(filename, currentMap);
            // The new map is registered under filename first, so getMap finds it while the load is
            // still running.
            startLoader(filename);
        } else {
            // Both listeners are reattached because onDestroy clears them on every registered map,
            // and a map taken from the registry may still be detached.
            map.mapDeleteListener = mapDeleteListener;
            map.statusListener = statusListener;
            if (merge && currentMap != null && map != currentMap) {
                map.mergeFrom(currentMap);
            }
            currentMap = map;
        }
        // Updated only after currentMap is set, so the filename and the map refer to the same
        // cache when the method returns.
        currentFile = filename;
    }

    /**
     * Starts a save of the current map under currentFile only when a change is newer than the last
     * confirmed save. startSaver also ignores an empty currentFile.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile, currentMap);
        }
    }

    /**
     * Tells listeners that a requested URI already has its file on disk, giving the URI and the
     * file path.
     */
    private void broadcastAlreadyInCache(String fromUri, String destPath) {
        Intent intent = new Intent();
        intent.setAction("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.TO_PATH", destPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Both times start at 0, so this returns false until the first status change or load. For
     * example, with lastChangeTime 1000 and a confirmed save that started at 900, 1000 > 900 still
     * counts as unsaved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The channel id "audio_cache" matches the channel created in onCreate on Android O and later.
     * The notification is ongoing and alerts only once, so progress updates do not sound again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Unlike saveCurrentCache, this saves currentMap under the given name whether or not anything
     * changed. A null or empty name is dropped by startSaver.
     */
    private void saveCache(String filename) {
        startSaver(filename, currentMap);
    }

    /**
     * The set is created lazily and ignores duplicates, so a URI reported twice is stored once.
     */
    private void addPendingUri(String uri) {
        if (pendingUris == null) {
            pendingUris = new android.support.v4.util.ArraySet<String>();
        }
        pendingUris.add(uri);
    }

    /**
     * Does nothing for an empty name or for the file already loading. Clears queuedFile when it
     * names the same file, so a finished save does not start this load a second time.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFile)) {
                Intent loader = new Intent(this, AudioCacheLoader.class);
                loader.putExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.FILENAME", filename);
                loadingFile = filename;
                startService(loader);
                if (filename.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * This and the two setters below do nothing once currentMap is null.
     */
    public final void setProgress(String uri, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(uri, progress);
        }
    }

    public final void setProgressWithStatus(String uri, int progress, CacheItem.CacheStatus status) {
        if (currentMap != null) {
            currentMap.setProgressWithStatus(uri, progress, status);
        }
    }

    public final void setStatus(String uri, CacheItem.CacheStatus status) {
        if (currentMap != null) {
            currentMap.setStatus(uri, status);
        }
    }

    /**
     * Sent for finished downloads, whether they belong to the current map or were stored by
     * AudioCacheUpdater.
     */
    final void broadcastDownloaded(String fromUri, String destPath) {
        Intent intent = new Intent();
        intent.setAction("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.TO_PATH", destPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void setPinned(String uri, boolean pinned) {
        if (currentMap != null) {
            currentMap.setPinned(uri, pinned);
        }
    }

    /**
     * Returns true when the URI is already pending, when it is already cached on disk, or when a
     * request was handed to FileDownloader. Returns false when there is no current map, the URI is
     * empty, or there is no connectivity. The foreground notification is started only when a
     * request is handed to FileDownloader, whose reply lowers the count again.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayPIntent) {
        // This check comes before the map check, so a URI already in flight returns true even when
        // there is no current map.
        if (isPendingDownload(uri)) {
            return true;
        }
        if (currentMap != null) {
            if (uri != null && uri.length() > 0) {
                // A cached entry counts only when its file still exists. If the file is gone, the
                // method falls through and downloads it again, provided there is connectivity.
                if (!overwrite && currentMap.isCached(uri)) {
                    String path = currentMap.getFilePath(uri);
                    File file = new File(path);
                    if (file.exists()) {
                        currentMap.setStatus(uri, CacheItem.CacheStatus.READY);
                        broadcastAlreadyInCache(uri, path);
                        return true;
                    }
                }
                // Without connectivity the method returns false and neither the notification nor
                // the map is touched.
                if (ConnectivityChecker.isConnected()) {
                    // The count is raised before the request, and a later DOWNLOADED, CANCELLED or
                    // ERROR reply lowers it again.
                    startForegroundNotification(getNotificationBuilder().setContentText("").build());
                    currentMap.setStatus(uri, CacheItem.CacheStatus.QUEUED);
                    // The result of mkdirs is not checked. It also returns false when the
                    // directory already exists.
                    new File(currentMap.getDirectory()).mkdirs();
                    // The partial path is stored in the map before the request, while TO_PATH
                    // below carries the final file path.
                    String partialPath = currentMap.createPartialPath(uri);
                    currentMap.setPartialPath(uri, partialPath);
                    Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                    intent.putExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.FROM_URI", uri);
                    intent.putExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.TO_PATH", currentMap.getFilePath(uri));
                    intent.putExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.AUTOPLAY", autoplay);
                    // Tells the reply which map requested it. FileDownloaderReceiver compares this
                    // value with currentFile to decide whether the reply belongs to the current
                    // map.
                    intent.putExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayPIntent != null) {
                        intent.putExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.AUTOPLAY_INTENT", autoplayPIntent);
                    }
                    intent.putExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.OVERWRITE", overwrite);
                    ArrayList<String> badMime = new ArrayList<String>();
                    badMime.add("text/html");
                    intent.putStringArrayListExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.UNACCEPTABLE_MIME_TYPES", badMime);
                    startService(intent);
                    // Marks the URI as in flight, so a second request for it returns true at the
                    // first check without a new download.
                    addPendingUri(uri);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns an empty string when there is no current map.
     */
    public final String getCacheDirectory() {
        if (currentMap != null) {
            return currentMap.getDirectory();
        }
        return "";
    }

    final void broadcastDeleted(String fromUri, String destPath) {
        Intent intent = new Intent();
        intent.setAction("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.TO_PATH", destPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR with an empty FILE and no message, for failures that carry no detail.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * filename must not be null. Files flagged not found and the current file are skipped. The
     * loader is started directly rather than through startLoader, so loadingFile is left alone,
     * and its replies are recognised by the MERGE_AND_DELETE extra.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                final SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFile)) {
                Intent loader = new Intent(this, AudioCacheLoader.class);
                loader.putExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.FILENAME", filename);
                loader.putExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.MERGE_AND_DELETE", true);
                startService(loader);
            }
        }
    }

    /**
     * lastChangeTime is stamped before anything else, so every status change marks the cache as
     * unsaved even if a broadcast receiver throws.
     */
    private final StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.STATUS", status.name());
            intent.putExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Like broadcastError, but it names the item key and includes a readable message.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * filename must not be null. When no file has been chosen yet, the unnamed map's entries are
     * merged into the target. Otherwise the current map is registered and saved under its old name
     * before the switch. For example, switchFile("b") while on "a" saves "a" and then loads or
     * reuses "b" without merging.
     */
    public final void switchFile(String filename) {
        if (filename.length() > 0) {
            if (currentMap != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    switchToFile(filename, true);
                    return;
                }
                registerMap(currentFile, currentMap);
                saveCache(currentFile);
            }
            // Also reached when currentMap is null, which switches directly with nothing to save.
            switchToFile(filename, false);
        }
    }

    /**
     * Also returns false for a null URL.
     */
    final boolean isPendingDownload(String url) {
        return pendingUris != null && url != null && pendingUris.contains(url);
    }

    /**
     * Plain download: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items send a cancel request. The map's status changes later, when
     * FileDownloader answers with CANCELLED.
     */
    public final void cancelDownload(String uri) {
        if (currentMap != null) {
            if (uri != null && uri.length() > 0) {
                CacheItem.CacheStatus status = currentMap.getStatus(uri);
                if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                    Intent intent = new Intent("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.FROM_URI", uri);
                    intent.putExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.AUDIO_CACHE_FILENAME", currentFile);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns false with no current map, an empty URI, no connectivity, or an item that is not
     * cached. It returns true otherwise, even though an existing file is deleted in the background
     * and its result arrives later through the callback.
     */
    public final boolean deleteCachedFile(final String uri) {
        if (currentMap != null) {
            if (uri != null && uri.length() > 0) {
                if (ConnectivityChecker.isConnected()) {
                    if (currentMap.isCached(uri)) {
                        final String filePath = currentMap.getFilePath(uri);
                        // A cached entry without a path counts as done and nothing is changed.
                        if (filePath == null || filePath.length() <= 0) {
                            return true;
                        } else {
                            File file = new File(filePath);
                            if (file.exists()) {
                                // The callback runs after the task finishes and reads currentMap
                                // as it is at that time, which may differ from the map at the time
                                // of the call, or be null once the service is destroyed.
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onDeleteResult(boolean success) {
                                        // On success the item is unpinned and reset to READY,
                                        // matching the branch below where the file was already
                                        // missing.
                                        if (success) {
                                            if (currentMap != null) {
                                                currentMap.setPinned(uri, false);
                                                currentMap.setStatus(uri, CacheItem.CacheStatus.READY);
                                            }
                                            broadcastDeleted(uri, filePath);
                                        } else {
                                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
                                        }
                                    }
                                });
                                task.execute(filePath);
                            } else {
                                // The file is already gone, so the entry is reset at once and no
                                // DELETED broadcast is sent.
                                currentMap.setPinned(uri, false);
                                currentMap.setStatus(uri, CacheItem.CacheStatus.READY);
                            }
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no current map.
     */
    public final CacheItem getCacheItem(String uri) {
        if (currentMap != null) {
            return currentMap.getCacheItem(uri);
        }
        return CacheItem.empty();
    }

    /**
     * Same delegation as the queries below. Each answers false or an empty string once currentMap
     * is null.
     */
    public final boolean hasItem(String uri) {
        if (currentMap != null) {
            return currentMap.hasItem(uri);
        }
        return false;
    }

    public final boolean isCached(String uri) {
        if (currentMap != null) {
            return currentMap.isCached(uri);
        }
        return false;
    }

    public final String getFilePath(String uri) {
        if (currentMap != null) {
            return currentMap.getFilePath(uri);
        }
        return "";
    }

    public final String getPartialPath(String uri) {
        if (currentMap != null) {
            return currentMap.getPartialPath(uri);
        }
        return "";
    }

    /**
     * Sent after a normal load or a merge-and-delete load has been applied to the current map.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled loads and cancelled saves, naming the affected file.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind returns a new binder that wraps this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before anything else, because the receiver registrations below and every broadcast
        // depend on it.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        // Initialised here because startDownload and deleteCachedFile ask ConnectivityChecker
        // whether the device is connected.
        ConnectivityChecker.init(this);

        notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The channel must exist before a
        // notification on "audio_cache" can be shown, and low importance keeps it silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The map made in the constructor is normally kept. It is replaced only when missing or
        // when it is the shared EMPTY_MAP.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY_MAP) {
            currentMap = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
        }
        currentMap.statusListener = statusListener;

        // Each receiver is registered only once, guarded by its null field, and onDestroy sets the
        // field back to null when unregistering.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // savingFile is reset to empty here, rather than being null, before any saver
                // reply can be compared with it.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // loadingFile gets the same reset as savingFile.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * savingFile is reset before the final save, so the duplicate guard in startSaver cannot skip
     * that save. The listeners are detached afterwards from the current map and from every map
     * registered in cacheMaps, so none of them calls back into this service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The saver receiver has already been unregistered, so the SAVED reply for this final save
        // reaches no receiver of this instance.
        saveCurrentCache();
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.mapDeleteListener = null;
        }
        if (cacheMaps != null) {
            for (AudioCacheMap map : cacheMaps.values()) {
                map.statusListener = null;
                map.mapDeleteListener = null;
            }
        }
        // After this line the public delegates fall back to their empty results.
        currentMap = null;
        super.onDestroy();
    }

    /**
     * No cache is dropped on low memory.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // getAction is called without a null check, so the intent must carry an action.
        String action = intent.getAction();
        if (action.equals("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.AudioCache.action.START")) {
            // starting the service needs no further work
        } else if (action.equals("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.FILENAME");
            // A request without a filename saves under the current file. If both are empty,
            // startSaver ignores the request.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save runs only if hasUnsavedChanges is true. For
            // example, lastChangeTime 500 and lastSaveTime 700 skip the save.
            if (!intent.getBooleanExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.FILENAME");
            // Same filename fallback as for saving. The load is still dropped if the file is
            // already loading.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            startLoader(filename);
        } else if (action.equals("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.AudioCache.action.SET_ITEM")) {
            // setting an item is not handled here
        } else if (action.equals("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.AudioCache.action.DOWNLOAD")) {
            // Extras are read with defaults of false and null, so a bare DOWNLOAD request acts
            // like download(uri).
            String uri = intent.getStringExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.AUTOPLAY", false);
            PendingIntent pIntent = intent.getParcelableExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.AUTOPLAY_INTENT");
            startDownload(uri, overwrite, autoplay, pIntent);
        } else if (action.equals("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.FROM_URI");
            deleteCachedFile(uri);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start requests are still pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again later.
        return true;
    }

    /**
     * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that belong to another map.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.PATH");
                    if (intent.getBooleanExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay = intent.getParcelableExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            try {
                                // A cancelled autoplay intent is skipped without error, and
                                // processing goes on.
                                autoplay.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }
                    // Only a pending key lowers the active count. A key not pending still gets the
                    // DOWNLOADED broadcast but leaves the count alone.
                    if (isPendingDownload(key)) {
                        if (pendingUris != null) {
                            pendingUris.remove(key);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloadCount--;
                        // On the last active download the cache is saved if changed and the
                        // notification removed. The clamp keeps the count from going below zero.
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.KEY");
                // A cancelled update sends no broadcast. It only ends the pending state and the
                // count for keys still pending.
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingUris != null) {
                        pendingUris.remove(key);
                        if (pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            } else if ("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.KEY");
                // An update error is handled like a cancellation and produces no ERROR broadcast
                // here.
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingUris != null) {
                        pendingUris.remove(key);
                        if (pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader replies. A reply touches currentMap when it names the current file or
     * a URI the map already has. Receivers are unregistered in onDestroy before currentMap is set
     * to null.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String mapfile = intent.getStringExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.AUDIO_CACHE_FILENAME");
            // Worked out once per broadcast against currentFile at receive time, so a reply for a
            // file switched away from counts as another map's reply.
            boolean isCurrentMap = (mapfile != null && mapfile.equals(currentFile));
            if ("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentMap || currentMap.hasItem(fromUri)) {
                        String destPath = intent.getStringExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.TO_PATH");
                        currentMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // Downloads reported here become pending even if this service did not
                        // request them. The count is not raised, and the decrement paths clamp it
                        // at zero.
                        addPendingUri(fromUri);
                        Intent downloading = new Intent();
                        downloading.setAction("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.AudioCache.broadcast.DOWNLOADING");
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);
                        downloading.putExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.FROM_URI", fromUri);
                        downloading.putExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.TO_PATH", destPath);
                        localBroadcastManager.sendBroadcast(downloading);
                    }
                }
            }
            // For a reply naming another map whose URI is also in currentMap, both the block below
            // and the hand-off to AudioCacheUpdater run. For example, with mapfile "old" and
            // currentFile "new", the current map is marked DOWNLOADED and "old" is updated too.
            if ("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentMap || currentMap.hasItem(fromUri)) {
                        String destPath = intent.getStringExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.TO_PATH");
                        // Downloaded files are pinned before the status changes, so listeners
                        // reacting to DOWNLOADED already see the item pinned.
                        currentMap.setPinned(fromUri, true);
                        currentMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.AUTOPLAY", false)) {
                            PendingIntent pIntent = intent.getParcelableExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.AUTOPLAY_INTENT");
                            if (pIntent != null) {
                                try {
                                    pIntent.send();
                                } catch (PendingIntent.CanceledException e) {

                                }
                            }
                        }
                        // This has to be computed before the URI is removed from pendingUris,
                        // otherwise isPendingDownload would always be false here.
                        boolean isMyDownload = (isCurrentMap || isPendingDownload(fromUri));
                        if (pendingUris != null) {
                            pendingUris.remove(fromUri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        broadcastDownloaded(fromUri, destPath);
                        if (isMyDownload) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not currentMap had the URI, as long as the reply named a
                    // different map.
                    if (!isCurrentMap) {
                        // the download belongs to another cache map: let the updater store it there
                        String destPath = intent.getStringExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.TO_PATH");
                        if (mapfile != null && mapfile.length() > 0 && fromUri != null && fromUri.length() > 0 && destPath != null && destPath.length() > 0) {
                            Intent updateIntent = new Intent("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.AudioCacheUpdater.action.SET_DOWNLOADED"
                                    , null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All of FileDownloader's extras are copied first. The three puts
                                // below then set the map filename, the key and the path the
                                // updater reads.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.AUDIO_CACHE_FILENAME", mapfile);
                            updateIntent.putExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.KEY", fromUri);
                            updateIntent.putExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.PATH", destPath);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentMap || currentMap.hasItem(fromUri)) {
                        // Both values default to 0 when missing.
                        long progress = intent.getLongExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.TOTAL_BYTES", 0L);
                        String filename = intent.getStringExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.TO_PATH");
                        if (filename != null) {
                            // keep only the last path segment
                            int i = filename.lastIndexOf('/');
                            if (i < 0) {
                                // The backslash search runs only when there is no forward slash.
                                // For example, "/music/song.mp3" becomes "song.mp3" and
                                // "dir\\a.mp3" becomes "a.mp3".
                                i = filename.lastIndexOf('\\');
                            }
                            if (i >= 0) {
                                filename = filename.substring(i + 1);
                            }
                        } else {
                            filename = "";
                        }
                        // The casts keep only the low 32 bits, so sizes above 2147483647 bytes
                        // turn into wrong or negative numbers. Posting under the foreground id
                        // replaces the foreground notification in place.
                        Notification n = getNotificationBuilder().setContentText(filename).setProgress((int) total, (int) progress, false).build();
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            } else if ("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    // The status is updated for any reply matching the current map, but only the
                    // current file's or pending downloads lower the count.
                    if (isCurrentMap || currentMap.hasItem(fromUri)) {
                        currentMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        if (isCurrentMap || isPendingDownload(fromUri)) {
                            if (pendingUris != null) {
                                pendingUris.remove(fromUri);
                                if (pendingUris.isEmpty()) {
                                    pendingUris = null;
                                }
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentMap || currentMap.hasItem(fromUri)) {
                        currentMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        String message = intent.getStringExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.ERROR_MESSAGE");
                        // A message from FileDownloader is passed on with the URI. Without one,
                        // the empty broadcastError is sent instead.
                        if (message != null && message.length() > 0) {
                            Intent error = new Intent();
                            error.setAction("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.AudioCache.broadcast.ERROR");
                            error.addCategory(Intent.CATEGORY_DEFAULT);
                            error.putExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.ERROR_MESSAGE", message);
                            error.putExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(error);
                        } else {
                            broadcastError();
                        }
                        // Same bookkeeping as for cancellation: leave the pending set, lower the
                        // count, and on reaching zero save and stop the foreground state.
                        if (isCurrentMap || isPendingDownload(fromUri)) {
                            if (pendingUris != null) {
                                pendingUris.remove(fromUri);
                                if (pendingUris.isEmpty()) {
                                    pendingUris = null;
                                }
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. Replies carrying MERGE_AND_DELETE come from
     * mergeAndDelete, and the others from startLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadedFilename = intent.getStringExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.FILENAME");
                if (loadedFilename != null && loadedFilename.length() > 0) {
                    if (intent.getBooleanExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.MERGE_AND_DELETE", false)) {
                        if (loadedFilename.length() > 0 && !loadedFilename.equals(currentFile)) {
                            // The loader is expected to have registered the loaded map under its
                            // filename. When no map is found, the reply is dropped.
                            AudioCacheMap otherMap = getMap(loadedFilename);
                            if (otherMap != null) {
                                otherMap.mapDeleteListener = mapDeleteListener;
                                otherMap.statusListener = statusListener;
                                if (otherMap != currentMap && currentMap != null) {
                                    // The current entries are merged into the loaded map, which
                                    // then replaces currentMap and is registered under
                                    // currentFile. For example, with current file "main" and
                                    // loaded file "old", the map from "old" ends up holding both
                                    // sets of entries under "main".
                                    otherMap.mergeFrom(currentMap);
                                }
                                currentMap = otherMap;
                                registerMap(currentFile, currentMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File file = getFileStreamPath(loadedFilename);
                                final String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleteResult(boolean success) {
                                            // the result of deleting the merged file is ignored
                                        }
                                    });
                                    task.execute(filePath);
                                }
                                // The flag stops mergeAndDelete from loading this file again, and
                                // the registry entry under its old name is dropped.
                                markNotFound(AudioCacheService.this, loadedFilename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(loadedFilename);
                                }
                                // Stamping a change makes the next saveCurrentCache write the
                                // merged map under currentFile.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(loadedFilename);
                            }
                        }
                    } else {
                        // Loads for a file that is no longer current are ignored. Otherwise
                        // switchToFile picks up the registered map, reattaches the listeners and
                        // merges only when the map differs from currentMap.
                        if (loadedFilename.equals(currentFile)) {
                            switchToFile(loadedFilename, true);
                            if (loadedFilename.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(loadedFilename);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String loadedFilename = intent.getStringExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.FILENAME");
                // Only the load in flight is reported as cancelled. Other replies are dropped.
                if (loadedFilename != null && loadedFilename.equals(loadingFile)) {
                    broadcastCancelled(loadedFilename);
                    loadingFile = "";
                }
            } else if ("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String loadedFilename = intent.getStringExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.FILENAME");
                // A missing file in a merge request is flagged so it is not requested again. A
                // missing file in a normal load is reported as an error.
                if (intent.getBooleanExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, loadedFilename);
                } else if (loadedFilename != null && loadedFilename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String loadedFilename = intent.getStringExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.FILENAME");
                // Errors from merge requests are ignored. Only a failure of the normal load in
                // flight is broadcast.
                if (!intent.getBooleanExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.MERGE_AND_DELETE", false)) {
                    if (loadedFilename != null && loadedFilename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies, acting only on the file in savingFile. After any matching
     * reply the queued load is started.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String savedFilename = intent.getStringExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.FILENAME");
                if (savedFilename != null && savedFilename.equals(savingFile)) {
                    // Using the start time rather than now keeps changes made while the save ran
                    // counted as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent saved = new Intent();
                    saved.setAction("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.FILENAME", savedFilename);
                    localBroadcastManager.sendBroadcast(saved);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String savedFilename = intent.getStringExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.FILENAME");
                if (savedFilename != null && savedFilename.equals(savingFile)) {
                    // A cancelled or failed save leaves lastSaveTime unchanged, so
                    // hasUnsavedChanges stays true and the next save attempt writes the data
                    // again.
                    broadcastCancelled(savedFilename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String savedFilename = intent.getStringExtra("com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.FILENAME");
                if (savedFilename != null && savedFilename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

}
