/*
 * Runs AudioCacheService under Robolectric through ServiceHost and records every cache broadcast
 * in got, then checks statuses across restarts, save and load actions, merging, downloads for
 * another cache file and deletion. The last test drives AudioCacheMap alone to check eviction and
 * merging. Awaits count broadcasts over the whole test, so each await gives the running total, not
 * the number of new broadcasts.
 */
package com.garnotia.dj_cewek_viral_tik_tok_2021_Offline;

import static com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.CacheItem.CacheStatus.DOWNLOADED;
import static com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.CacheItem.CacheStatus.ERROR;
import static com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.CacheItem.CacheStatus.QUEUED;
import static com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.CacheItem.CacheStatus.READY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every action and extra name below is this prefix plus a suffix, matching the service
     * constants, for example FileDownloader's EXTRA_FROM_URI.
     */
    private static final String P = "com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> got = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };
    private final ServiceHost host = new ServiceHost();
    private AudioCacheService service;

    @Before
    public void setUp() {
        // The filter lists AudioCacheSaver's SAVED and five AudioCache broadcasts. It needs
        // CATEGORY_DEFAULT because those broadcasts carry that category and would not match a
        // filter without it.
        IntentFilter filter = new IntentFilter(P + "AudioCacheSaver.broadcast.SAVED");
        for (String a : new String[] {"SAVED", "LOADED", "ERROR", "DELETED", "DOWNLOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // The receiver is registered before the service starts, so no early broadcast is missed.
        service = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // The service is destroyed while the recorder is still registered, so broadcasts sent
        // during shutdown are not lost.
        host.destroy(AudioCacheService.class);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    private List<Intent> received(String action) {
        List<Intent> list = new ArrayList<>();
        for (Intent i : got) {
            if (i.getAction().equals(P + action)) {
                list.add(i);
            }
        }
        return list;
    }

    private void await(String action, int count) {
        // The count is cumulative, so a second SAVED is awaited with 2.
        host.runUntil(() -> received(action).size() >= count);
    }

    private void switchToNewFile(String filename) {
        service.switchFile(filename);
        // A file that doesn't exist yet first reports one ERROR, as its load fails; waiting for it
        // makes each test start from an empty map for that file.
        await("AudioCache.broadcast.ERROR", 1);
    }

    private void command(String action, boolean onlyIfChanged) {
        // Calls onStartCommand directly, without going through startService, so only the service's
        // own handling of the action runs.
        service.onStartCommand(new Intent(P + "AudioCache.action." + action)
                .putExtra(P + "extra.ONLY_IF_CHANGED", onlyIfChanged), 0, 1);
    }

    private static File createFile(String path) throws Exception {
        File file = new File(path);
        file.getParentFile().mkdirs();
        // createNewFile returns false for an existing file, so a leftover file fails the test
        // here.
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void statusesComeBackFromTheSavedFileAfterRestart() {
        service.setStatus("http://h/early.mp3", QUEUED);
        // early was set before the switch, and the check at the end shows it moved into the new
        // file.
        switchToNewFile("restart.cache");
        service.setStatus("http://h/a.mp3", DOWNLOADED);
        service.setPinned("http://h/a.mp3", true);
        service.setStatus("http://h/b.mp3", ERROR);
        host.destroy(AudioCacheService.class);
        // Destroying the service saves its map, which AudioCacheSaver's SAVED confirms.
        await("AudioCacheSaver.broadcast.SAVED", 1);

        // Registering null leaves no map in memory for the file, so the statuses checked below
        // come from the file saved on destroy.
        AudioCacheService.registerMap("restart.cache", null);
        service = host.service(AudioCacheService.class);
        service.switchFile("restart.cache");
        await("AudioCache.broadcast.LOADED", 1);
        assertEquals(DOWNLOADED, service.getCacheItem("http://h/a.mp3").status);
        // a counts as cached because it is both DOWNLOADED and pinned.
        assertTrue(service.isCached("http://h/a.mp3"));
        assertEquals(ERROR, service.getCacheItem("http://h/b.mp3").status);
        assertEquals(QUEUED, service.getCacheItem("http://h/early.mp3").status);
    }

    @Test
    public void saveAndLoadActions() {
        switchToNewFile("actions.cache");
        command("SAVE_CACHE", true);
        // With nothing changed, SAVE_CACHE with onlyIfChanged starts no service at all.
        assertNull(shadowOf(app).peekNextStartedService());

        service.setStatus("http://h/c.mp3", DOWNLOADED);
        command("SAVE_CACHE", true);
        await("AudioCache.broadcast.SAVED", 1);
        // Right after a save the map counts as unchanged, so only the forced save below writes
        // again.
        command("SAVE_CACHE", true);
        assertNull(shadowOf(app).peekNextStartedService());
        command("SAVE_CACHE", false);
        await("AudioCache.broadcast.SAVED", 2);

        AudioCacheMap before = AudioCacheService.getMap("actions.cache");
        service.setStatus("http://h/c.mp3", ERROR);
        command("LOAD_CACHE", false);
        await("AudioCache.broadcast.LOADED", 1);
        // LOAD_CACHE replaces the map with a new instance read from the file, so the unsaved ERROR
        // goes back to the saved DOWNLOADED.
        assertTrue(AudioCacheService.getMap("actions.cache") != before);
        assertEquals(DOWNLOADED, service.getCacheItem("http://h/c.mp3").status);
    }

    @Test
    public void mergeAndDeleteTakesInAnOlderFileOnce() throws Exception {
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setStatus("http://h/old.mp3", DOWNLOADED);
        // The older file is written directly, as if an earlier run had left it.
        AudioCacheSaver.write(app, "older.cache", old);
        switchToNewFile("merged.cache");
        service.setStatus("http://h/new.mp3", QUEUED);

        service.mergeAndDelete("older.cache");
        await("AudioCache.broadcast.LOADED", 1);
        File oldFile = app.getFileStreamPath("older.cache");
        // The old file is deleted after LOADED, so the test waits for it to disappear.
        host.runUntil(() -> !oldFile.exists());
        assertEquals(DOWNLOADED, service.getCacheItem("http://h/old.mp3").status);
        // Entries already in the current map keep their status after the merge.
        assertEquals(QUEUED, service.getCacheItem("http://h/new.mp3").status);
        assertTrue(AudioCacheService.getMap("merged.cache").hasItem("http://h/old.mp3"));
        assertNull(AudioCacheService.getMap("older.cache"));

        service.mergeAndDelete("older.cache");
        // A second merge of the deleted file starts nothing.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsStoredThroughTheUpdater() throws Exception {
        AudioCacheSaver.write(app, "other.cache", new AudioCacheMap(10, null));
        switchToNewFile("current.cache");
        String key = "http://h/other.mp3";
        // A DOWNLOADED from FileDownloader that names another cache file is written into that
        // file, pinned and with its TO_PATH. The service then sends its own DOWNLOADED with the
        // same URI and path, and the current map never gets the key.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(P + "FileDownloader.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(P + "extra.FROM_URI", key)
                        .putExtra(P + "extra.TO_PATH", "/x/other.mp3")
                        .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other.cache"));
        await("AudioCache.broadcast.DOWNLOADED", 1);

        Intent downloaded = received("AudioCache.broadcast.DOWNLOADED").get(0);
        assertEquals(key, downloaded.getStringExtra(P + "extra.FROM_URI"));
        assertEquals("/x/other.mp3", downloaded.getStringExtra(P + "extra.TO_PATH"));
        CacheItem item = AudioCacheLoader.read(app, "other.cache").getCacheItem(key);
        assertEquals(DOWNLOADED, item.status);
        assertTrue(item.pinned);
        assertEquals("/x/other.mp3", item.filePath);
        assertFalse(service.hasItem(key));
    }

    @Test
    public void deleteCachedFile() throws Exception {
        switchToNewFile("delete.cache");
        String key = "http://h/del.mp3";
        String gone = "http://h/gone.mp3";
        for (String k : new String[] {key, gone}) {
            service.setPinned(k, true);
            service.setStatus(k, DOWNLOADED);
        }
        File file = createFile(service.getFilePath(key));

        // A key with a file on disk: the file is removed, one DELETED names the key, and the entry
        // goes back to READY, no longer cached.
        assertTrue(service.deleteCachedFile(key));
        await("AudioCache.broadcast.DELETED", 1);
        assertFalse(file.exists());
        assertEquals(key, received("AudioCache.broadcast.DELETED").get(0).getStringExtra(P + "extra.FROM_URI"));
        assertFalse(service.isCached(key));
        assertEquals(READY, service.getCacheItem(key).status);

        // A key with no file still returns true and becomes READY, but the total of DELETED
        // broadcasts stays 1.
        assertTrue(service.deleteCachedFile(gone));
        assertFalse(service.isCached(gone));
        assertEquals(READY, service.getCacheItem(gone).status);
        host.runUntil(() -> true);
        assertEquals(1, received("AudioCache.broadcast.DELETED").size());

        String late = "http://h/late.mp3";
        service.setPinned(late, true);
        service.setStatus(late, DOWNLOADED);
        File lateFile = createFile(service.getFilePath(late));
        assertTrue(service.deleteCachedFile(late));
        // The service is destroyed right after the delete request, yet the file still goes and
        // DELETED still arrives. The service is then started again so tearDown has one to destroy.
        host.destroy(AudioCacheService.class);
        await("AudioCache.broadcast.DELETED", 2);
        assertFalse(lateFile.exists());
        service = host.service(AudioCacheService.class);
    }

    @Test
    public void mapEvictsTheLeastRecentlyUsedUnpinnedEntryAndMergesMissingOnes() throws Exception {
        List<String> deleted = new ArrayList<>();
        List<String> changes = new ArrayList<>();
        // Capacity is 3. After the four setStatus calls there are four entries: pinned, a, b and
        // c. Pinned is exempt, and a was used again after b, so b is the least recently used
        // entry. It is evicted, its file is deleted, and the callback gets its key, path and true.
        AudioCacheMap map = new AudioCacheMap(3, (key, path, ok) -> deleted.add(key + " " + path + " " + ok));
        map.statusListener = (key, status) -> changes.add(key + " " + status);
        map.setPinned("pinned", true);
        map.setStatus("a", DOWNLOADED);
        map.setStatus("b", DOWNLOADED);
        File bFile = createFile(map.getFilePath("b"));
        map.setStatus("a", QUEUED);
        map.setStatus("c", QUEUED);

        assertFalse(map.hasItem("b"));
        assertFalse(bFile.exists());
        assertEquals(List.of("b " + bFile.getPath() + " true"), deleted);
        assertTrue(map.hasItem("pinned") && map.hasItem("a") && map.hasItem("c"));
        // Only setStatus calls appear; setPinned and the eviction of b make no status change.
        assertEquals(List.of("a DOWNLOADED", "b DOWNLOADED", "a QUEUED", "c QUEUED"), changes);

        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("a", ERROR);
        other.setStatus("x", ERROR);
        AudioCacheMap merged = new AudioCacheMap(10, null);
        merged.setStatus("a", QUEUED);
        // mergeFrom only adds keys the map lacks: a keeps QUEUED and x arrives as ERROR.
        merged.mergeFrom(other);
        assertEquals(QUEUED, merged.getStatus("a"));
        assertEquals(ERROR, merged.getStatus("x"));
    }
}
