/*
 * Exercises the playlist manager services through their intents and broadcasts. Every broadcast a
 * test listens for is collected in `received`, and await() takes matching ones out in arrival
 * order. The tests cover expanding resource arrays into a playlist, saving and loading with a max
 * age, the reasons a load fails, cancelling queued work, the status readers that follow shared
 * preferences, and AudioService playing on to the next track. The last test runs the
 * expand-and-cancel checks against three manager classes, reading each class's own constants by
 * reflection.
 */
package com.garnotia.dj_cewek_viral_tik_tok_2021_Offline;

import static com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.Audioplayer_1623950107_c04249f1c7_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Default max age. The stale-file test ages its file by twice this value, so the file is past
     * the limit.
     */
    private static final long DAY = DEFAULT_PLAYLIST_MAX_AGE_MILLISECS;
    /**
     * The three manager classes share one test; each declares its own constants, so those are read
     * reflectively.
     */
    private static final List<Class<? extends Service>> MANAGERS = List.of(Audioplayer_1623950107_c04249f1c7_PlaylistManager.class,
            AudioplayerPlaylistManager.class, Audioplayer_1623978803_d7c42d2e70_PlaylistManager.class);
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
        for (String action : new String[]{BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_EXPANDED,
                BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Clears the static current playlist and the playlist AudioService was handed, so state
        // left by an earlier test cannot satisfy a check.
        setCurrentPlaylist(null);
        AudioService.onPlaylistLoaded(null);
    }

    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private Intent intent(String action, String filename) {
        return new Intent(action, null, app, Audioplayer_1623950107_c04249f1c7_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename);
    }

    /**
     * Reads a static String constant by name from the given manager class.
     */
    private static String constant(Class<?> manager, String name) {
        return ReflectionHelpers.getStaticField(manager, name);
    }

    private Intent expand(Class<?> manager, String filename) {
        Intent intent = new Intent(constant(manager, "ACTION_EXPAND"), null, app, manager)
                .putExtra(constant(manager, "EXTRA_FILENAME"), filename);
        // Each extra name is paired with the resource array at the same index.
        String[] extras = {"EXTRA_FILES_RES_ID", "EXTRA_TITLES_RES_ID", "EXTRA_DESCRIPTIONS_RES_ID", "EXTRA_TRACK_TYPES_RES_ID"};
        int[] arrays = {R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_track_types};
        for (int i = 0; i < extras.length; i++) {
            intent.putExtra(constant(manager, extras[i]), arrays[i]);
        }
        return intent;
    }

    private Intent load(String filename, long maxAge) {
        return createLoadIntent(app, filename).putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
    }

    private Intent await(String action) {
        // Removes only the first match, so repeated awaits for one action receive its broadcasts
        // in order.
        host.runUntil(() -> received.stream().anyMatch(i -> action.equals(i.getAction())));
        Intent found = received.stream().filter(i -> action.equals(i.getAction())).findFirst().get();
        received.remove(found);
        return found;
    }

    private Playlist sample() {
        Resources res = app.getResources();
        return new Playlist.Builder("sample", "Sample").addTracks(res.getStringArray(R.array.playlist_files),
                res.getStringArray(R.array.playlist_titles), res.getStringArray(R.array.playlist_descriptions),
                res.getStringArray(R.array.playlist_track_types)).build();
    }

    private void save(String filename) {
        // Saves the sample as the current playlist, then clears it, so a later load must fill it
        // back in from the file.
        setCurrentPlaylist(sample());
        app.startService(intent(ACTION_SAVE, filename));
        assertEquals(filename, await(BROADCAST_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));
        setCurrentPlaylist(null);
    }

    private List<String> urls(Playlist playlist) {
        List<String> urls = new ArrayList<>();
        playlist.tracks.forEach(track -> urls.add(track.url));
        return urls;
    }

    @Test
    public void expandsTheArraysAndSavesTheResult() {
        // The base playlist has no tracks; expansion fills them in from the arrays and keeps the
        // id "sample".
        setCurrentPlaylist(new Playlist.Builder("sample", "Sample").build());
        app.startService(expand(Audioplayer_1623950107_c04249f1c7_PlaylistManager.class, "expanded.pl")
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
        assertEquals("sample", await(BROADCAST_PLAYLIST_EXPANDED).getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist expanded = getCurrentPlaylist();
        assertEquals(Arrays.asList("http://localhost:8000/track1.mp3", "http://localhost:8000/track2.mp3",
                "http://localhost:8000/track3.mp3"), urls(expanded));
        assertEquals("Night Tone", expanded.tracks.get(2).title);
        await(BROADCAST_PLAYLIST_SAVED);
        assertTrue(app.getFileStreamPath("expanded.pl").length() > 0);
    }

    @Test
    public void savesTheCurrentPlaylistAndLoadsItBackWhileFresh() {
        save("fresh.pl");
        app.startService(load("fresh.pl", DAY));
        assertEquals("fresh.pl", await(BROADCAST_PLAYLIST_LOADED).getStringExtra(EXTRA_FILENAME));
        assertEquals(urls(sample()), urls(getCurrentPlaylist()));
        assertEquals("Evening Tone", getCurrentPlaylist().tracks.get(1).title);

        setCurrentPlaylist(null);
        // Saving with no current playlist reports ERROR_SAVING and creates no file.
        app.startService(intent(ACTION_SAVE, "none.pl"));
        assertEquals("ERROR_SAVING", await(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
        assertFalse(app.getFileStreamPath("none.pl").exists());
    }

    @Test
    public void reportsWhyNothingLoaded() throws Exception {
        save("stale.pl");
        File stale = app.getFileStreamPath("stale.pl");
        byte[] bytes = Files.readAllBytes(stale.toPath());
        try (FileOutputStream out = app.openFileOutput("truncated.pl", 0)) {
            // Leaves out the last 3 bytes of a valid save, so the file can be opened but not read
            // through to its end.
            out.write(bytes, 0, bytes.length - 3);
        }
        try (FileOutputStream out = app.openFileOutput("garbage.pl", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        // Marks the file as modified two max-ages ago, which makes the load report STALE.
        assertTrue(stale.setLastModified(System.currentTimeMillis() - 2 * DAY));
        String[] names = {"stale.pl", "missing.pl", "garbage.pl", "truncated.pl"};
        // The loads are queued in order, so their not-loaded broadcasts are expected in the same
        // order as `statuses`.
        for (String name : names) {
            app.startService(load(name, DAY));
        }
        String[] statuses = {"STALE", "NOT_FOUND", "LOADING", "ERROR_LOADING"};
        for (int i = 0; i < names.length; i++) {
            Intent notLoaded = await(BROADCAST_PLAYLIST_NOT_LOADED);
            assertEquals(names[i], notLoaded.getStringExtra(EXTRA_FILENAME));
            assertEquals(statuses[i], notLoaded.getStringExtra(EXTRA_STATUS));
        }
    }

    @Test
    public void aCancelStopsAQueuedLoad() {
        save("cancelled.pl");
        // Reads the worker looper by reflection and pauses it, so the load stays queued until the
        // cancel has arrived.
        Looper worker = ReflectionHelpers.getField(
                host.service(Audioplayer_1623950107_c04249f1c7_PlaylistManager.class), "mServiceLooper");
        shadowOf(worker).pause();
        app.startService(load("cancelled.pl", 0));
        app.startService(intent(ACTION_CANCEL, null));
        // Gives the host a pass, so the cancel is delivered while the worker is still paused.
        host.runUntil(() -> true);
        shadowOf(worker).unPause();
        Intent error = await(BROADCAST_ERROR);
        assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA_STATUS));
        assertEquals("cancelled.pl", error.getStringExtra(EXTRA_FILENAME));
        // The cancelled load produces only the error broadcast, with no loaded or not-loaded
        // report.
        assertTrue(received.isEmpty());
    }

    private void storeStatus(String status) {
        // commit() writes synchronously, so the status readers see the new value at once.
        app.getSharedPreferences(SHARED_PREFS_NAME, 0).edit().putString(KEY, status).commit();
    }

    @Test
    public void statusReadersFollowTheStoredStatus() {
        // EXPANDING counts as loading, saving and expanding all at once, whereas LOADING and
        // SAVING each count only as themselves.
        storeStatus("EXPANDING");
        assertTrue(isLoading(app) && isSaving(app) && isExpanding(app));
        storeStatus("LOADING");
        assertTrue(isLoading(app));
        assertFalse(isSaving(app) || isExpanding(app));
        storeStatus("SAVING");
        assertTrue(isSaving(app));
        assertFalse(isLoading(app) || isExpanding(app));
        storeStatus("SAVED");
        assertFalse(isLoading(app) || isSaving(app) || isExpanding(app));
    }

    @Test
    public void audioServicePlaysOnThroughTheLoadedPlaylist() {
        save("playing.pl");
        // A max age of 0 still results in PLAYLIST_LOADED here.
        app.startService(load("playing.pl", 0));
        await(BROADCAST_PLAYLIST_LOADED);
        assertPlaysOnToTheSecondTrack();
    }

    private void assertPlaysOnToTheSecondTrack() {
        // Every media source reports a 1000 ms duration and no preparation delay, so playback
        // starts without any wait.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<String> urls = urls(sample());
        app.startService(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_URL, urls.get(0)));
        AudioService audio = host.service(AudioService.class);
        host.runUntil(() -> audio.player != null && audio.player.isPlaying());
        // Completing the first track makes AudioService switch to the second URL of the loaded
        // playlist.
        shadowOf(audio.player).invokeCompletionListener();
        assertEquals(urls.get(1), audio.currentUrl);
        host.runUntil(() -> audio.player.isPlaying());
    }

    /**
     * Each of the three managers hands AudioService the expanded playlist, not its base, and
     * reports a cancel that comes before the expansion starts once, as cancelled.
     */
    @Test
    public void everyManagerHandsTheExpandedPlaylistOnAndReportsAnEarlyCancelOnce() {
        for (Class<? extends Service> manager : MANAGERS) {
            IntentFilter filter = new IntentFilter(constant(manager, "BROADCAST_PLAYLIST_EXPANDED"));
            filter.addAction(constant(manager, "BROADCAST_ERROR"));
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Re-registers the receiver with this manager's own action names, because the class
            // constants differ from one manager to the next.
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
            // Sets a track-free base playlist directly in the static field. Playing on to the
            // second track then proves that AudioService received the expanded playlist.
            ReflectionHelpers.setStaticField(manager, "currentPlaylist", new Playlist.Builder("base", "Base").build());
            app.startService(expand(manager, ""));
            await(constant(manager, "BROADCAST_PLAYLIST_EXPANDED"));
            assertPlaysOnToTheSecondTrack();

            Looper worker = ReflectionHelpers.getField(host.service(manager), "mServiceLooper");
            // With the worker paused, the expand request and the cancel both queue up before the
            // expansion can start.
            shadowOf(worker).pause();
            app.startService(expand(manager, ""));
            app.startService(new Intent(constant(manager, "ACTION_CANCEL"), null, app, manager));
            host.runUntil(() -> true);
            shadowOf(worker).unPause();
            // Draining the worker and then the host makes every resulting broadcast arrive before
            // the count is checked.
            shadowOf(worker).idle();
            host.runUntil(() -> true);
            // Exactly one broadcast is expected: the earlier EXPANDED was already removed by
            // await, and the cancel must be reported once, with no expansion.
            assertEquals(1, received.size());
            assertEquals("CANCELLED_EXPANDING", received.remove(0).getStringExtra(constant(manager, "EXTRA_STATUS")));
        }
    }
}
