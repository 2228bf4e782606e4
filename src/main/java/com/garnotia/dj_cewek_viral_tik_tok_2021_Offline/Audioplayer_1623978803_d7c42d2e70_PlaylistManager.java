/*
 * Loads, expands and saves one playlist on the IntentService worker thread, and reports each
 * outcome as a local broadcast. Every step records a PlaylistStatus in the field and in shared
 * preferences, and the static helpers read that stored status back for other components. The
 * static currentPlaylist links the actions: the loaded and expanded broadcasts set it, expansion
 * uses it as the base, and ACTION_SAVE writes it out. A cancel intent is handled in onStartCommand
 * on the main thread, so it can reach work already running, through the volatile flags and the
 * storage and builder objects kept in fields.
 */
package com.garnotia.dj_cewek_viral_tik_tok_2021_Offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1623978803_d7c42d2e70_PlaylistManager extends IntentService {

  private static final String ACTION_LOAD =
      "com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.Audioplayer_1623978803_d7c42d2e70.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND =
      "com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.Audioplayer_1623978803_d7c42d2e70.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE =
      "com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.Audioplayer_1623978803_d7c42d2e70.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL =
      "com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.Audioplayer_1623978803_d7c42d2e70.PlaylistManager.action.CANCEL";

  private static final String BROADCAST_PLAYLIST_LOADED =
      "com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.Audioplayer_1623978803_d7c42d2e70.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
      "com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.Audioplayer_1623978803_d7c42d2e70.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED =
      "com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.Audioplayer_1623978803_d7c42d2e70.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR =
      "com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.Audioplayer_1623978803_d7c42d2e70.PlaylistManager.broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      "com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.Audioplayer_1623978803_d7c42d2e70.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  private static final String SHARED_PREFS_NAME =
      "com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.Audioplayer_1623978803_d7c42d2e70.PlaylistManager";
  private static final String SP_KEY_STATUS = "STATUS";

  private static final String EXTRA_FILENAME =
      "com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID =
      "com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS =
      "com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.PlaylistManager.extra.STATUS";
  private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID =
      "com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
      "com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Static, so it outlives any one service instance; broadcastPlaylistLoaded,
   * broadcastPlaylistExpanded and setCurrentPlaylist assign it, and it is read as the expansion
   * base and the ACTION_SAVE source.
   */
  private static Playlist currentPlaylist = null;

  /**
   * The worker thread writes these volatile fields, and onStartCommand and onDestroy read them on
   * the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Only a cancel intent assigns this, always to true, and nothing here sets it back.
   */
  private volatile boolean cancelled;
  private volatile Playlist.Storage playlistFile;
  private volatile Playlist.Builder expander;
  private LocalBroadcastManager bm;

  /**
   * Returns the preferences name with a trailing period.
   */
  public static String getPrefix() {
    return SHARED_PREFS_NAME + ".";
  }

  public Audioplayer_1623978803_d7c42d2e70_PlaylistManager() {
    super("Audioplayer_1623978803_d7c42d2e70_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast method sends through bm, so it must be set here before any intent is
    // handled.
    bm = LocalBroadcastManager.getInstance(this);
  }

  static Intent createLoadIntent(Context context, String playlistFileName) {
    Intent intent = new Intent(ACTION_LOAD, null, context,
        Audioplayer_1623978803_d7c42d2e70_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, playlistFileName);
    // A maximum age of 0 makes loadPlaylist accept a saved playlist of any age; without this
    // extra, ACTION_LOAD would default to one day.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
        // A missing extra falls back to one day, so a file saved 25 hours earlier would come back
        // STALE.
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            DateUtils.DAY_IN_MILLIS);
        Playlist playlist = null;
        // A null or empty name skips reading entirely and is reported as ERROR_LOADING.
        if (playlistFileName != null && !"".equals(playlistFileName)) {
          playlist = loadPlaylist(playlistFileName, maxAgeMillisecs);
          // A cancel can arrive while read is running, so all three cancel signals are checked.
          // Cancellation wins even when loadPlaylist already returned a playlist, set FRESH and
          // notified AudioService.
          if (cancelled
              || (playlistFile != null
                  && playlistFile.isCancelled())
              || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(playlistFileName, null);
          } else {
            if (playlist != null) {
              broadcastPlaylistLoaded(playlist, playlistFileName);
            } else {
              // The not-loaded broadcast carries whatever status loadPlaylist left, such as
              // NOT_FOUND, STALE or ERROR_LOADING, or still LOADING when storage reported a
              // failure.
              broadcastPlaylistNotLoaded(playlistFileName);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(playlistFileName, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist basePlaylist;
        // currentPlaylist is copied into a local once, so a later reassignment cannot change the
        // base used by this run.
        if ((basePlaylist = currentPlaylist) != null) {
          String basePlaylistId = basePlaylist.id;
          // A missing extra gives resource id 0.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String expandedPlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
          // Only an empty string is excluded here; a null name can still set this flag, and
          // savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(expandedPlaylistFileName)
              && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist expandedPlaylist = null;
          // This checks for a cancel that arrived before the builder existed; a later cancel is
          // seen through expander.isCancelled below.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylist.id);
            return;
          } else {
            if (basePlaylist != null) {
              Resources r;
              if ((r = getResources()) != null) {
                // Kept in a field so onStartCommand and onDestroy can cancel it while addTracks
                // runs. The expanded playlist copies its id, title and metadata from the base.
                expander = new Playlist.Builder(basePlaylist.id, basePlaylist.title);
                if (expander != null) {
                  String files[] = r.getStringArray(filesResId);
                  String titles[] = r.getStringArray(titlesResId);
                  String descrs[] = r.getStringArray(descrsResId);
                  String trackTypes[] = r.getStringArray(trackTypesResId);
                  expander.author = basePlaylist.author;
                  expander.imageUrl = basePlaylist.imageUrl;
                  expander.description = basePlaylist.description;
                  expander.category = basePlaylist.category;
                  expandedPlaylist = expander
                      .addTracks(files, titles, descrs, trackTypes)
                      .build();
                }
              }
            }
          }
          // Builder cancellation takes precedence over a built playlist, so a cancelled expansion
          // is never broadcast as EXPANDED.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist, which the broadcast below makes current.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            broadcastPlaylistExpanded(expandedPlaylist);
            // Saving comes after the expanded broadcast, so the status moves from EXPANDED to
            // SAVING and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, expandedPlaylistFileName);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, basePlaylistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // If currentPlaylist is null or the name is null or empty, savePlaylist broadcasts
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
      // effect at once; when the queued intent reaches onHandleIntent, it does nothing there.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistFile != null) {
          playlistFile.state = Playlist.Storage.State.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // The intent is still handed to super.onStartCommand below after stopSelf.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // A running save is left to finish on destroy, while a pending or running load is marked
    // cancelled.
    if (status != PlaylistStatus.SAVING
        && playlistFile != null
        && (playlistFile.isPending() || playlistFile.isRunning())) {
      playlistFile.state = Playlist.Storage.State.CANCELLED;
    }
    if (expander != null
        && (expander.isPending()
            || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Returns UNKNOWN when no status has been stored yet; a stored name that matches no constant
   * makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus loadStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences sp = context.getSharedPreferences(
        SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    if (sp != null && sp.contains(SP_KEY_STATUS)) {
      result = PlaylistStatus.valueOf(
          sp.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  /**
   * Reads the persisted status rather than the instance field, so it can be called from components
   * that hold no reference to the service.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = loadStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper context) {
    return loadStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = loadStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Keeps the field and the stored copy in step. The field feeds the broadcast extras, and the
   * stored copy feeds the static queries.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus(SP_KEY_STATUS, status);
  }

  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor spe;
      if ((spe = sp.edit()) != null) {
        spe.putString(key, status.name());
        // commit writes synchronously on the worker thread, so the status is stored before the
        // next step or broadcast.
        spe.commit();
      }
    }
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns null when the file is missing, unreadable, stale, cancelled or failed. The status it
   * sets tells these cases apart, except cancel and failure, which leave LOADING.
   */
  private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {
    Playlist playlist = null;
    try {
      if ((playlistFile = new Playlist.Storage()) != null) {
        // Taken before read, so time spent reading the file does not count toward the age.
        long now = System.currentTimeMillis();
        playlistFile.read(this, playlistFileName);
        if (!(playlistFile.isCancelled()
            || playlistFile.isFailed())) {
          // Example: timestamp 1000 and now 5000 give an age of 4000. With a maximum of 3000 the
          // playlist is STALE; with a maximum of 0 it is accepted. A timestamp later than now
          // gives a negative age, which counts as stale whenever the maximum is positive.
          long age = now - playlistFile.timestamp;
          // A non-positive maximum age accepts any saved playlist
          if (!(maxAgeMillisecs > 0
              && (age < 0 || age > maxAgeMillisecs))) {
            playlist = playlistFile.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist before currentPlaylist is set and before the loaded
            // broadcast is sent.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
    } catch (FileNotFoundException fnfe) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException ioe) {
      ioe.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  private void broadcastPlaylistLoaded(Playlist playlist, String playlistFileName) {
    if (playlist != null) {
      Intent bmi;
      (bmi = new Intent()).setAction(BROADCAST_PLAYLIST_LOADED);
      bmi.addCategory(Intent.CATEGORY_DEFAULT);
      // currentPlaylist is set before sending, so receivers calling getCurrentPlaylist see the new
      // playlist.
      currentPlaylist = playlist;
      bmi.putExtra(EXTRA_FILENAME, playlistFileName);
      bmi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      bm.sendBroadcast(bmi);
    }
  }

  private void broadcastPlaylistNotLoaded(String playlistFileName) {
    Intent bmi = new Intent();
    bmi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    bmi.addCategory(Intent.CATEGORY_DEFAULT);
    // Receivers can read the reason for the failure from the status name.
    bmi.putExtra(EXTRA_STATUS, status.name());
    bmi.putExtra(EXTRA_FILENAME, playlistFileName);
    bm.sendBroadcast(bmi);
  }

  private void broadcastPlaylistExpanded(Playlist playlist) {
    if (playlist != null) {
      Intent bmi;
      (bmi = new Intent()).setAction(BROADCAST_PLAYLIST_EXPANDED);
      bmi.addCategory(Intent.CATEGORY_DEFAULT);
      // As in broadcastPlaylistLoaded, the expanded playlist becomes current before receivers are
      // notified.
      currentPlaylist = playlist;
      bmi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      bm.sendBroadcast(bmi);
    }
  }

  /**
   * Every path that does not reach the return, including a null playlist, a null or empty name, or
   * a write exception, ends in ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String playlistFileName) {
    if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
      setStatus(PlaylistStatus.SAVING);
      // The storage object is kept in playlistFile, but onDestroy does not cancel it while the
      // status is SAVING.
      if ((playlistFile = new Playlist.Storage(playlist)) != null) {
        try {
          playlistFile.write(this, playlistFileName);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(playlistFileName);
          // This return skips the error reporting below.
          return;
        } catch (FileNotFoundException fnfe) {
          fnfe.printStackTrace();
        } catch (IOException ioe) {
          ioe.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(playlistFileName, null);
  }

  private void broadcastPlaylistSaved(String playlistFileName) {
    Intent bmi = new Intent();
    bmi.setAction(BROADCAST_PLAYLIST_SAVED);
    bmi.addCategory(Intent.CATEGORY_DEFAULT);
    bmi.putExtra(EXTRA_FILENAME, playlistFileName);
    bm.sendBroadcast(bmi);
  }

  private void broadcastError(String playlistFileName, String playlistId) {
    Intent bmi = new Intent();
    bmi.setAction(BROADCAST_ERROR);
    bmi.addCategory(Intent.CATEGORY_DEFAULT);
    // The error broadcast carries the file name and playlist id only when they are non-null, and
    // it always carries the current status.
    bmi.putExtra(EXTRA_STATUS, status.name());
    if (playlistFileName != null) {
      bmi.putExtra(EXTRA_FILENAME, playlistFileName);
    }
    if (playlistId != null) {
      bmi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    bm.sendBroadcast(bmi);
  }

}
