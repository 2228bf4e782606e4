/*
 * Loads a saved playlist from a file, expands the current playlist with tracks read from
 * string-array resources, and saves a playlist back to a file, reporting each outcome by local
 * broadcast. Requests arrive as intents, and onHandleIntent picks a branch by action on the
 * IntentService worker thread, one intent at a time. Results pass through the static
 * currentPlaylist, which load and expand set before broadcasting and save reads. Progress is kept
 * as a PlaylistStatus both in a field and in private SharedPreferences, so other components can
 * query it through the static is* helpers. Cancel intents are caught in onStartCommand on the main
 * thread, which flags the active loader or builder that the worker checks after each long step.
 */
package com.garnotia.dj_cewek_viral_tik_tok_2021_Offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1623950107_c04249f1c7_PlaylistManager extends IntentService {

	/**
	 * Used as the middle part of the preferences file name and of every action and broadcast
	 * string.
	 */
	static final String TAG = "PlaylistManager";

	static final String APP_PACKAGE = "com.example.dj_cewek_viral_tik_tok_2021_Offline";
	static final String PACKAGE_NAME = APP_PACKAGE + ".Audioplayer_1623950107_c04249f1c7";
	/**
	 * Name of the private preferences file that holds the persisted status under KEY.
	 */
	static final String SHARED_PREFS_NAME = PACKAGE_NAME + "." + TAG;
	static final String KEY = "STATUS";
	static final String KEY_PREFIX = SHARED_PREFS_NAME + ".";

	/**
	 * Actions come in pairs with the broadcast that reports their success; failures of any action
	 * go out as BROADCAST_ERROR.
	 */
	static final String ACTION_LOAD = PACKAGE_NAME + "." + TAG + ".action.LOAD";
	static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + "." + TAG + ".broadcast.PLAYLIST_LOADED";
	static final String ACTION_EXPAND = PACKAGE_NAME + "." + TAG + ".action.EXPAND";
	static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + "." + TAG + ".broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_SAVE = PACKAGE_NAME + "." + TAG + ".action.SAVE";
	static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + "." + TAG + ".broadcast.PLAYLIST_SAVED";
	static final String ACTION_CANCEL = PACKAGE_NAME + "." + TAG + ".action.CANCEL";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + "." + TAG + ".broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * One day, 86,400,000 ms, used only when a load intent carries no max-age extra.
	 */
	static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	static final String BROADCAST_ERROR = PACKAGE_NAME + "." + TAG + ".broadcast.ERROR";
	static final String EXTRA_FILENAME = APP_PACKAGE + "." + TAG + ".extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = APP_PACKAGE + "." + TAG + ".extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = APP_PACKAGE + "." + TAG + ".extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = APP_PACKAGE + "." + TAG + ".extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = APP_PACKAGE + "." + TAG + ".extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = APP_PACKAGE + "." + TAG + ".extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = APP_PACKAGE + "." + TAG + ".extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = APP_PACKAGE + "." + TAG + ".extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = APP_PACKAGE + "." + TAG + ".extra.PLAYLIST_ID";

	/**
	 * Static, so it is shared with other components through the accessors below and outlives a
	 * single run of the service while the process lives.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by the worker thread and read by onStartCommand and onDestroy on the main thread to flag
	 * cancellation of the running job.
	 */
	private volatile Playlist.Storage loader;
	private volatile Playlist.Builder expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
		
	public Audioplayer_1623950107_c04249f1c7_PlaylistManager() {
		super(Audioplayer_1623950107_c04249f1c7_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Returns an intent aimed at this service; the caller still has to start the service with it.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1623950107_c04249f1c7_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 accepts a saved playlist of any age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getKeyPrefix() {
		return KEY_PREFIX;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained before any intent is handled; every broadcast helper depends on it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because onHandleIntent would only reach a queued cancel after the
		// current job finished; the intent is still passed on and later lands in the empty
		// ACTION_CANCEL branch.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.Storage.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service also runs onDestroy, which repeats the cancellation on whatever
			// is still pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Unless saving, cancel an active loader
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.Storage.State.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent) {
			return;
		}
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// LOADING is persisted before the filename check, so observers briefly see LOADING
			// even for a request that ends in ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation wins over the load result: a playlist read just before the cancel is
			// dropped and CANCELLED_LOADING is reported.
			if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}
			// The status extra tells listeners why: NOT_FOUND, STALE or ERROR_LOADING from
			// loadPlaylist, or still LOADING when the reader reported failure.
			if (null == playlist) {
				final Intent loadedIntent = new Intent();
				loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				loadedIntent.putExtra(EXTRA_STATUS, status.name());
				loadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(loadedIntent);
			} else {
				// Send broadcast that playlist was loaded
				if (playlist != null) {
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set the current playlist before sending the broadcast
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(loadedIntent);
				}
			}

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// A local copy, so the source cannot change under the expansion if another component
			// calls setCurrentPlaylist meanwhile.
			final Playlist sourcePlaylist = currentPlaylist;
			if (null == sourcePlaylist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
				return;
			}
			final String playlistId = sourcePlaylist.id;
			Playlist playlist = null;
			// Missing ids default to 0, which is no valid resource, so getStringArray would throw;
			// callers must supply all four ids.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String expandedFileName = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, but savePlaylist then rejects it and reports
			// ERROR_SAVING.
			final boolean saveAfterExpand = "".equals(expandedFileName)
					? false
					: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			// One of the user actions may have called cancel by now.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, sourcePlaylist.id);
				return;
			} else {
				final Resources res = getResources();
				if (res != null) {
					// The expanded playlist keeps the source id and title; only tracks come from
					// resources, with the metadata copied below.
					expander = new Playlist.Builder(sourcePlaylist.id, sourcePlaylist.title);
					if (expander != null) {
						// Read the track arrays from the given resource ids
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);

						expander.description = sourcePlaylist.description;
						expander.imageUrl = sourcePlaylist.imageUrl;
						expander.author = sourcePlaylist.author;
						expander.category = sourcePlaylist.category;
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel can arrive while tracks are being added, after the earlier flag check
			// passed.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, playlistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told before listeners get the broadcast.
				AudioService.onPlaylistExpanded(playlist);

				if (playlist != null) {
					final Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set the current playlist before sending the broadcast
					currentPlaylist = playlist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(expandedIntent);
				}
				// Runs on the same worker thread after the expanded broadcast, so listeners see
				// EXPANDED first and then SAVED or an error.
				if (saveAfterExpand) {
					savePlaylist(playlist, expandedFileName);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
			// Writes whatever is current; with no current playlist or no filename this ends in
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, playlistFilename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Stored in the field before reading so onStartCommand can mark it cancelled during the
		// read.
		loader = new Playlist.Storage();

		if (loader != null) {

			Playlist playlist = null;
			try {
				// Captured before the read, so age counts from the start of loading.
				final long now = System.currentTimeMillis();
				loader.read(this, filename);

				if (loader.isCancelled() || loader.isFailed()) {
					// Load to be terminated
					return null;
				}

				final long age = now - loader.timestamp;
				// Example: max age 86,400,000 and a file written 90,000,000 ms before now gives
				// age above the limit, so STALE and null; a timestamp later than now also counts
				// as STALE unless the max age is 0 or less.
				if ((maxAgeMillisecs <= 0L) || ((age >= 0L) && (age <= maxAgeMillisecs))) {
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// AudioService hears only about fresh loads.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					playlist = null;
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return playlist;
		}
		return null;
	}

	/**
	 * Success sets SAVED and sends the saved broadcast; a null playlist, a null or empty filename,
	 * or a write failure all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field for the writer, which is why onDestroy checks for SAVING.
			loader = new Playlist.Storage(playlist);

			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);

				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	/**
	 * Reads the persisted status, so it works from any context even when the service is not
	 * running; EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// Also true while EXPANDING, since an expand can end in a save.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The field feeds this service's broadcasts; the preferences copy feeds the static query
	 * helpers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY, this.status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so a reader right after sees
				// the new status.
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if ((sharedPrefs != null) && sharedPrefs.contains(KEY)) {
			// Only names written by saveStatus are stored here; valueOf throws on any string that
			// is not a PlaylistStatus constant.
			retval = PlaylistStatus.valueOf(sharedPrefs.getString(KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return retval;
	}

	private void sendErrorBroadcast(final String filename, final String playlistId) {
		final Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Every error broadcast carries the current status; filename and playlist id are added
		// only when known.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	private void sendSavedBroadcast(final String filename) {
		final Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

    /**
     * Gets the currentPlaylist associated with this playlist manager
     *
     * @return the current application playlist
     */
	static Playlist getCurrentPlaylist() {
		// Null until a load or expand succeeds or setCurrentPlaylist is called.
		return currentPlaylist;
	}

    /**
     * Sets the currentPlaylist associated with this playlist manager
     *
     * @param playlist the playlist to set as current
     */
	static void setCurrentPlaylist(Playlist playlist) {
		// Overwritten by the next successful load or expand.
		currentPlaylist = playlist;
	}
}
