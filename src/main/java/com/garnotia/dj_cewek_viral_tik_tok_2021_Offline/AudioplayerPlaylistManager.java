/*
 * Runs playlist jobs (load, save and expand) one request at a time on the IntentService worker
 * thread and reports each outcome as a local broadcast. A load reads a stored playlist, rejects it
 * as stale when it is older than the allowed age, and otherwise makes it the shared current
 * playlist. A save writes the current playlist. An expand builds a new playlist from the current
 * one's metadata plus tracks taken from string-array resources, then may save it. Each job records
 * a PlaylistStatus in a field and in private shared preferences, which the static readers read
 * back; a cancel request is acted on in onStartCommand on the main thread.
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

public class AudioplayerPlaylistManager extends IntentService {
	/**
	 * The writer in saveStatus and the static readers both open this preferences file, so all of
	 * them must keep using this one name.
	 */
	private final static String PREFS_NAME = "com.jdoe.dj_cewek_viral_tik_tok_2021_Offline.Audioplayer_1623979455_d80df698a2.PlaylistManager";
	private final static String PKG_PREFIX = "com.jdoe.dj_cewek_viral_tik_tok_2021_Offline.Audioplayer_1623979455_d80df698a2.PlaylistManager.";
	public final static String ACTION_LOAD = PKG_PREFIX + "action.LOAD";
	public final static String ACTION_SAVE = PKG_PREFIX + "action.SAVE";
	public final static String ACTION_EXPAND = PKG_PREFIX + "action.EXPAND";
	public final static String ACTION_CANCEL = PKG_PREFIX + "action.CANCEL";
	public final static String EXTRA_FILENAME = "com.jdoe.dj_cewek_viral_tik_tok_2021_Offline.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_MAX_AGE = "com.jdoe.dj_cewek_viral_tik_tok_2021_Offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_FILES_RES_ID = "com.jdoe.dj_cewek_viral_tik_tok_2021_Offline.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.jdoe.dj_cewek_viral_tik_tok_2021_Offline.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.jdoe.dj_cewek_viral_tik_tok_2021_Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.jdoe.dj_cewek_viral_tik_tok_2021_Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_PLAYLIST_ID = "com.jdoe.dj_cewek_viral_tik_tok_2021_Offline.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.jdoe.dj_cewek_viral_tik_tok_2021_Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_STATUS = "com.jdoe.dj_cewek_viral_tik_tok_2021_Offline.PlaylistManager.extra.STATUS";
	public final static String PREF_STATUS = "STATUS";
	public final static String BROADCAST_PLAYLIST_LOADED = PKG_PREFIX + "broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = PKG_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_SAVED = PKG_PREFIX + "broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = PKG_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_ERROR = PKG_PREFIX + "broadcast.ERROR";
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only a cancel request sets this and nothing in this class clears it, so it stays true for
	 * the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * The storage and builder in use are kept in fields so that onStartCommand and onDestroy,
	 * running on the main thread, can mark them cancelled while the worker uses them.
	 */
	private volatile Playlist.Storage playlistFile;
	private volatile Playlist.Builder expander;
	/**
	 * Static, so it outlives a single service instance and is shared with other classes through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	public AudioplayerPlaylistManager() {
		super("Audioplayer_1623979455_d80df698a2_PlaylistManager");
	}
	public static String getPackagePrefix() {
		return PKG_PREFIX;
	}
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns the staleness check off, because loadPlaylist applies it only when
		// the age is positive; without this extra, onHandleIntent would use its one-day default.
		intent.putExtra(EXTRA_MAX_AGE, 0l);
		return intent;
	}
	/**
	 * Returns null when the playlist is stale, missing, unreadable, cancelled or failed; a
	 * cancelled or failed read sets no status here, so the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistFile = new Playlist.Storage();
		if (playlistFile != null) {
			try {
				// The time is taken before the read, so the time the read takes does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				playlistFile.read(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					long playlistAge = now - playlistFile.timestamp;
					// With a one-day max (86,400,000 ms) and a timestamp two days old, the age is
					// 172,800,000 ms, which is over the limit, so the result is STALE and null. A
					// timestamp in the future gives a negative age and is also treated as stale.
					if (maxAgeMillis > 0l && (playlistAge < 0l || playlistAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = playlistFile.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService receives the playlist here, before onHandleIntent publishes it
					// and broadcasts.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	/**
	 * commit writes synchronously, so a readStatus call made after setStatus returns already sees
	 * the new value.
	 */
	private void saveStatus(final String prefKey, final PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefKey, status.name());
				editor.commit();
			}
		}
	}
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// If nothing has been stored yet, the status is reported as UNKNOWN.
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expand may be
	 * followed by a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * The current status name goes into the broadcast so receivers can tell which failure
	 * happened; the filename and id are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	private void savePlaylist(Playlist playlist, String filename) {
		// Saving needs a playlist and a non-empty filename. Otherwise, or if the write throws, the
		// method falls through to ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.Storage(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled; every broadcast method depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, while onHandleIntent handles queued intents one
		// at a time on the worker. A queued cancel would only be seen after the current job ends,
		// so it is acted on here at once.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.Storage.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load returns, because a cancel may have
					// arrived during the read; any one of the three flags is enough.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced only when a load succeeds and is
								// not cancelled.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the shared current playlist; the intent supplies only the filename.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				String playlistId = null;
				final Playlist currPlaylist = currentPlaylist;
				if (currPlaylist != null) {
					playlistId = currPlaylist.id;
					final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descripArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// The save happens only when the flag is true and the filename is not the
					// empty string; a null filename with the flag set reaches savePlaylist, which
					// then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// This checks for cancellation before any resource arrays are read or a
					// builder is made.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currPlaylist.id);
						return;
					} else if (currPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The expanded playlist keeps the current playlist's id and title.
							expander = new Playlist.Builder(currPlaylist.id, currPlaylist.title);
							if (expander != null) {
								String[] filenames = res.getStringArray(filesArrayId);
								String[] titles = res.getStringArray(titlesArrayId);
								String[] descripts = res.getStringArray(descripArrayId);
								String[] trackTypes = res.getStringArray(trackTypesArrayId);
								// Carries the current playlist's description, image URL, author and
								// category over to the expanded one.
								expander.description = currPlaylist.description;
								expander.imageUrl = currPlaylist.imageUrl;
								expander.author = currPlaylist.author;
								expander.category = currPlaylist.category;
								expandedPlaylist = expander.addTracks(filenames, titles, descripts,
										trackTypes).build();
							}
						}
					}
					// If the builder was cancelled during addTracks or build, the result is
					// reported as CANCELLED_EXPANDING even when a playlist was returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before it replaces the
						// shared current playlist and is broadcast.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding) {
							// The status then moves from EXPANDED to SAVING and ends as SAVED or
							// ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Reached when there is no current playlist to expand; playlistId is still
					// null, so the error carries no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		}
	}
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; any other pending or running storage work is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isPending() || playlistFile.isRunning()) {
					playlistFile.state = Playlist.Storage.State.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
}
