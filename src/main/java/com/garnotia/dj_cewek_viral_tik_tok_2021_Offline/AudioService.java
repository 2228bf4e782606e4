/*
 * Owns at most one MediaPlayer, rebuilt for every PLAY. play releases the old player and prepares
 * the new one asynchronously, and onPrepared then starts it. On completion the service looks up
 * the finished URL in the shared playlist and plays the next entry by its URL. Errors and the end
 * of the list release the player. The service cannot be bound, so it is driven only by start
 * intents.
 */
package com.garnotia.dj_cewek_viral_tik_tok_2021_Offline;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;
import java.util.List;

/**
 * Plays one track at a time with MediaPlayer: PLAY with the track's URL, and the downloaded file
 * to play instead when there is one; STOP ends playback. When a track completes, the next track of
 * the playlist the playlist managers last handed over plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    static final String ACTION_PLAY = "com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.AudioService.action.PLAY";
    static final String ACTION_STOP = "com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.AudioService.action.STOP";
    static final String EXTRA_URL = "com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.URL";
    static final String EXTRA_PATH = "com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.extra.PATH";

    /**
     * Handed over by the playlist managers' worker threads.
     */
    private static volatile Playlist playlist;

    MediaPlayer player;
    /**
     * Kept so onCompletion can find the finished track's position; a PLAY with a local path still
     * records the URL.
     */
    String currentUrl;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents with other actions, and null intents, do nothing. START_NOT_STICKY means the
        // system does not recreate the service after killing it.
        if ((intent != null) && ACTION_PLAY.equals(intent.getAction())) {
            String path = intent.getStringExtra(EXTRA_PATH);
            play(intent.getStringExtra(EXTRA_URL), path);
        } else if ((intent != null) && ACTION_STOP.equals(intent.getAction())) {
            release();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void play(String url, String path) {
        // Releasing first drops any track that is playing or preparing, so a new PLAY replaces it.
        release();
        currentUrl = url;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // A local file path takes precedence over the URL.
            player.setDataSource((path != null) ? path : url);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            release();
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The playlist is read once into a local, so a swap on another thread cannot mix two lists
        // within the loop.
        Playlist current = playlist;
        if (current != null) {
            List<AudioItem> tracks = current.tracks;
            // The loop stops one short of the end, so the last track, or a URL that is not in the
            // list, ends playback. For three tracks with the second one finishing, i = 1 matches
            // and track index 2 plays, streamed by URL because the path is null.
            for (int i = 0; i < tracks.size() - 1; i++) {
                if (tracks.get(i).url.equals(currentUrl)) {
                    play(tracks.get(i + 1).url, null);
                    return;
                }
            }
        }
        release();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        release();
        return true;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }
}
