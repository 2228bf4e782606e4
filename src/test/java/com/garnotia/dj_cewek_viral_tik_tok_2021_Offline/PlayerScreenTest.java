/*
 * Drives the player activity under Robolectric, with services run by ServiceHost and, where
 * needed, a local server that serves the stub MP3. start() can save a playlist of given URLs
 * first; it then builds the activity and waits until the track list and the cache are both in
 * place. The helpers find a track's row, read its status text, and pick a long-press menu entry by
 * index. The tests cover playlist expansion and reload, tapping to stream or play a downloaded
 * file, a cache that loads after the list is shown, and the track-info dialog on success, HTTP
 * failure and timeout.
 */
package com.garnotia.dj_cewek_viral_tik_tok_2021_Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * Path relative to the working directory of the test run; it is used both for the served bytes
     * and for the expected file length.
     */
    private static final String MP3 = "stubs/track1.mp3";
    private final ServiceHost host = new ServiceHost();
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Serves MP3 at every path but /missing (404) and /drop (connection closed unanswered).
     */
    private String serve() throws IOException {
        byte[] mp3 = Files.readAllBytes(Paths.get(MP3));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /drop closes the exchange without sending headers. /missing answers 404 with length -1,
        // meaning no body, and every other path gets the full MP3.
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            if (!path.equals("/drop")) {
                boolean found = !path.equals("/missing");
                x.sendResponseHeaders(found ? 200 : 404, found ? mp3.length : -1);
                x.getResponseBody().write(found ? mp3 : new byte[0]);
            }
            x.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Starts the player as the app does, on a saved playlist of these tracks when there are any.
     */
    private Audioplayer_1623978803_d7c42d2e70 start(String... urls) throws IOException {
        // With no URLs, no playlist is saved and the player uses its own list, which the first
        // test sees as three tracks.
        if (urls.length > 0) {
            // Each URL serves as the track's file, title, description and type all at once.
            new Playlist.Storage(new Playlist.Builder("t", "T").addTracks(urls, urls, urls, urls).build())
                    .write(RuntimeEnvironment.getApplication(), Audioplayer_1623978803_d7c42d2e70.PLAYLIST_FILE);
        }
        host.service(AudioCacheService.class);
        var player = Robolectric.buildActivity(Audioplayer_1623978803_d7c42d2e70.class).setup().get();
        // Both the adapter contents and the cache field are filled in asynchronously, and the
        // helpers below need both.
        host.runUntil(() -> player.adapter.getItemCount() > 0 && player.cache != null);
        return player;
    }

    private static View item(Audioplayer_1623978803_d7c42d2e70 player, int position) {
        // A view holder exists only for a laid-out row, so this works only for positions currently
        // on screen.
        return ((RecyclerView) player.findViewById(R.id.tracks)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String status(Audioplayer_1623978803_d7c42d2e70 player, int position) {
        return ((TextView) item(player, position).findViewById(R.id.track_status)).getText().toString();
    }

    /**
     * The tests use menu index 0 for track info and index 1 for download.
     */
    private static void longPressMenu(Audioplayer_1623978803_d7c42d2e70 player, int position, int menuIndex) {
        item(player, position).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(menuIndex);
    }

    private static void passInfoTimeout() {
        // Moves the main looper's clock on by exactly the info timeout, so the delayed timeout
        // handling runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audioplayer_1623978803_d7c42d2e70.INFO_TIMEOUT_MILLISECS));
    }

    @Test
    public void firstStartExpandsAndListsTheTracksAndASecondStartLoadsThem() throws IOException {
        var first = start();
        assertEquals(3, first.adapter.getItemCount());
        assertEquals("Morning Tone", first.adapter.items.get(0).title);
        // Waits for the playlist to be saved, so that the second start finds a file and reads it
        // as FRESH.
        host.runUntil(() -> Audioplayer_1623950107_c04249f1c7_PlaylistManager.readStatus(first) == PlaylistStatus.SAVED);
        var second = start();
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1623950107_c04249f1c7_PlaylistManager.readStatus(second));
        assertEquals("Night Tone", second.adapter.items.get(2).title);
    }

    @Test
    public void aTapPlaysTheTrackAndDownloadFromTheMenuMakesItPlayTheDownloadedFile() throws IOException {
        String url = serve() + "/download.mp3";
        var player = start(url);
        item(player, 0).performClick();
        Intent play = shadowOf(player).getNextStartedService();
        assertEquals(AudioService.ACTION_PLAY, play.getAction());
        assertEquals(url, play.getStringExtra(AudioService.EXTRA_URL));
        // The first tap has no downloaded file, so the play intent carries only the URL to stream.
        assertNull(play.getStringExtra(AudioService.EXTRA_PATH));
        longPressMenu(player, 0, 1);
        // Waits until the row shows DOWNLOADED and AudioCacheSaver has stopped itself, so the
        // cache with the new path is written before the next tap.
        host.runUntil(() -> "DOWNLOADED".equals(status(player, 0)) && shadowOf(host.service(AudioCacheSaver.class)).isStoppedBySelf());
        item(player, 0).performClick();
        String path = shadowOf(player).getNextStartedService().getStringExtra(AudioService.EXTRA_PATH);
        assertEquals(new File(MP3).length(), new File(path).length());
    }

    @Test
    public void aTrackDownloadedBeforeShowsDownloadedWhenTheCacheFileLoadsAfterTheListIsShown() throws IOException {
        String url = "http://127.0.0.1/night.mp3";
        // Pre-saves a cache map that already marks the URL as downloaded. The URL names no server
        // port and is never fetched.
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        saved.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);
        AudioCacheSaver.write(RuntimeEnvironment.getApplication(), Audioplayer_1623978803_d7c42d2e70.CACHE_FILE, saved);
        // Holding the loader back lets the list appear before the cache loads, so the row first
        // shows READY.
        host.holdBack(AudioCacheLoader.class);
        var player = start(url);
        assertEquals("READY", status(player, 0));
        host.release();
        host.runUntil(() -> player.cache.getCacheItem(url).status == CacheItem.CacheStatus.DOWNLOADED);
        // Runs the pending main-thread work, so the row is redrawn with the status that has just
        // loaded.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("DOWNLOADED", status(player, 0));
    }

    @Test
    public void trackInfoShowsTheTagsArtistAlbumAndGenre() throws IOException {
        var player = start(serve() + "/info.mp3");
        longPressMenu(player, 0, 0);
        host.runUntil(() -> player.trackInfoShown);
        // These values are the tags inside the stub MP3 that the server returns.
        assertEquals("Alpha Artist", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.info_artist)).getText().toString());
        assertEquals("First Album", player.infoAlbum);
        assertEquals("Ambient", player.infoGenre);
    }

    @Test
    public void trackInfoToastsAnHttpFailureAndShowsTheTrackAloneOnTimeoutAfterARequestError() throws IOException {
        String base = serve();
        // Track 0 gets a 404 and track 1 gets a dropped connection, which exercises the two
        // failure paths in turn.
        var player = start(base + "/missing", base + "/drop");
        longPressMenu(player, 0, 0);
        host.runUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // After an HTTP failure, the timeout passing still shows no dialog.
        passInfoTimeout();
        assertFalse(player.trackInfoShown);

        longPressMenu(player, 1, 0);
        // After a request error, the dialog waits for the timeout. It then shows the track with an
        // empty artist and the track's URL.
        host.runUntil(() -> player.lastError != null);
        assertFalse(player.trackInfoShown);
        passInfoTimeout();
        assertTrue(player.trackInfoShown);
        assertEquals("", player.infoArtist);
        assertEquals(base + "/drop", player.infoUrl);
    }
}
