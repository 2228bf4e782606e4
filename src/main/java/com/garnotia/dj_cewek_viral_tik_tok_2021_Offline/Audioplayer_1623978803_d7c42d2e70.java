/*
 * Drives the player screen. onCreate wires the track grid, registers for playlist and cache
 * broadcasts, asks the playlist manager to load the saved playlist, and starts and binds
 * AudioCacheService. Broadcast replies fill and refresh the adapter, and the binding supplies the
 * cache used for row statuses, download actions and the choice of a local file to play. Track info
 * runs as a timed page request whose result arrives on another thread and is moved to the UI
 * thread. cache is null until the service connects and again after it disconnects, so every use
 * checks it first.
 */
package com.garnotia.dj_cewek_viral_tik_tok_2021_Offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

/**
 * The player screen and the app's start. It lists the current playlist's tracks with their cache
 * status, plays a tapped track through AudioService, and offers track info and the downloads of
 * AudioCacheService in a track's long-press menu.
 */
public class Audioplayer_1623978803_d7c42d2e70 extends Activity {

	/**
	 * Name of the saved playlist; the fallback playlist is also saved under it.
	 */
	static final String PLAYLIST_FILE = "playlist";
	static final String PLAYLIST_ID = "sample";
	/**
	 * The cache map file the service is switched to once it connects.
	 */
	static final String CACHE_FILE = "audio_cache";
	/**
	 * Prefix shared with AudioCacheService's action and broadcast names; the receiver filter must
	 * list each suffix the screen reacts to.
	 */
	static final String CACHE_PREFIX = "com.garnotia.dj_cewek_viral_tik_tok_2021_Offline.AudioCache.";
	static final int GRID_COLUMNS = 2;
	/**
	 * How much of the start of a track is fetched for its ID3v2 tag.
	 */
	static final int INFO_BYTES = 16 * 1024;
	/**
	 * After 15 seconds without a response, the timeout shows the item alone.
	 */
	static final long INFO_TIMEOUT_MILLISECS = 15000;

	String lastError;
	/**
	 * The texts the info dialog shows; updateInfoDialog copies them into its views.
	 */
	String infoTitle = "";
	String infoArtist = "";
	String infoAlbum = "";
	String infoGenre = "";
	String infoComment = "";
	String infoUrl = "";
	boolean trackInfoShown;

	AudioCacheApi cache;
	ColumnGridLayoutManager gridLayout;
	final TrackAdapter adapter = new TrackAdapter();
	/**
	 * Bound to the main looper, so the posted timeout runs on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final PlayerReceiver receiver = new PlayerReceiver();
	private final CacheConnection connection = new CacheConnection();
	private Runnable infoTimeout;
	private PageRequest infoRequest;
	private View infoView;
	/**
	 * The track whose long-press menu was opened last; onContextItemSelected reads it instead of
	 * menu info.
	 */
	private AudioItem contextItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);
		RecyclerView tracks = findViewById(R.id.tracks);
		gridLayout = new ColumnGridLayoutManager(this, GRID_COLUMNS);
		tracks.setLayoutManager(gridLayout);
		tracks.setAdapter(adapter);

		// A single receiver handles both the playlist manager's replies and the cache service's
		// broadcasts.
		IntentFilter filter = new IntentFilter(Audioplayer_1623950107_c04249f1c7_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audioplayer_1623950107_c04249f1c7_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Audioplayer_1623950107_c04249f1c7_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addAction(CACHE_PREFIX + "broadcast.STATUS_CHANGE");
		filter.addAction(CACHE_PREFIX + "broadcast.DOWNLOADED");
		filter.addAction(CACHE_PREFIX + "broadcast.DELETED");
		filter.addAction(CACHE_PREFIX + "broadcast.ERROR");
		filter.addAction(CACHE_PREFIX + "broadcast.LOADED");
		// Every reply adds CATEGORY_DEFAULT, and an intent matches only when all its categories
		// are in the filter, so the filter must list it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

		// The saved playlist is requested first; a missing one comes back as NOT_LOADED and is
		// rebuilt in PlayerReceiver.
		startService(Audioplayer_1623950107_c04249f1c7_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
		Intent cacheIntent = new Intent(CACHE_PREFIX + "action.START", null, this, AudioCacheService.class);
		// The service is started as well as bound, so it keeps running when this screen unbinds.
		startService(cacheIntent);
		bindService(cacheIntent, connection, BIND_AUTO_CREATE);
	}

	/**
	 * Back from the settings screen, the grid follows the adaptive-columns setting again.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		gridLayout.setSpanCount(gridLayout.calculateSpanCount(GRID_COLUMNS));
	}

	@Override
	protected void onDestroy() {
		// Teardown mirrors onCreate, and it also removes a pending info timeout and cancels the
		// request so neither outlives the activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		unbindService(connection);
		cancelInfoTimeout();
		releaseInfoRequest();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.player, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.settings) {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		} else if (item.getItemId() == R.id.stop) {
			startService(new Intent(AudioService.ACTION_STOP, null, this, AudioService.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		final AudioItem item = contextItem;
		// A menu action with no remembered track falls through to the default handling.
		if (item == null) {
			return super.onContextItemSelected(menuItem);
		}
		final int id = menuItem.getItemId();
		if (id == R.id.track_info) {
			// Track info needs no cache; the download actions are silently ignored until the
			// service is bound.
			showTrackInfo(item);
		} else if (cache == null) {
			// The cache service is not bound yet
		} else if (id == R.id.download) {
			cache.download(item.url);
		} else if (id == R.id.cancel_download) {
			cache.cancelDownload(item.url);
		} else if (id == R.id.delete_download) {
			cache.deleteCachedFile(item.url);
		}
		return true;
	}

	/**
	 * Plays the downloaded file when the track is cached, else streams its URL.
	 */
	void play(AudioItem item) {
		// Only a pinned item gets a local path. A null path makes AudioService stream the URL.
		String path = ((cache != null) && cache.isCached(item.url)) ? cache.getFilePath(item.url) : null;
		Intent intent = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
		intent.putExtra(AudioService.EXTRA_URL, item.url);
		intent.putExtra(AudioService.EXTRA_PATH, path);
		startService(intent);
	}

	/**
	 * Fetches the start of the track for its tag, with the progress dialog up. The timeout shows
	 * the item alone, which is also what happens after a request error.
	 */
	void showTrackInfo(AudioItem item) {
		// Any earlier lookup is dropped first, so at most one timeout and one request exist at a
		// time.
		cancelInfoTimeout();
		releaseInfoRequest();
		lastError = null;
		trackInfoShown = false;
		// Dialog 3 is the indeterminate progress dialog built in onCreateDialog; a managed dialog
		// is created once and then reused.
		showDialog(3);
		infoTimeout = new TrackInfoUpdater(this, item);
		// The timeout is posted before the request starts, so a slow response is cut off after
		// INFO_TIMEOUT_MILLISECS.
		handler.postDelayed(infoTimeout, INFO_TIMEOUT_MILLISECS);
		infoRequest = new PageRequest(item.url, INFO_BYTES, new ResultListener(this, item));
		infoRequest.start();
	}

	/**
	 * Called on the request's thread. A tag, or null for none, goes to the info dialog; an HTTP
	 * failure status ends the lookup with a toast.
	 */
	void onPageResponse(AudioItem item, PageResponse response) {
		// Any 2xx status counts as success. The tag is parsed here, off the UI thread, and only
		// the parsed result crosses over to the UI thread.
		if ((response.statusCode >= 200) && (response.statusCode < 300)) {
			final TrackInfo info = TrackInfo.fromId3(response.data);
			runOnUiThread(() -> new TrackInfoListener(this, item).onTrackInfo(info));
		} else {
			// The cleanup runs on the UI thread, where the handler callbacks and request fields
			// are otherwise touched.
			runOnUiThread(() -> {
				cancelInfoTimeout();
				releaseInfoRequest();
				new TrackInfoErrorToast(this).run();
			});
		}
	}

	void cancelInfoTimeout() {
		if (infoTimeout != null) {
			handler.removeCallbacks(infoTimeout);
			infoTimeout = null;
		}
	}

	void releaseInfoRequest() {
		if (infoRequest != null) {
			infoRequest.cancel();
			infoRequest = null;
		}
	}

	void updateInfoDialog() {
		// infoView exists only after dialog 2 has been created, so earlier calls do nothing.
		if (infoView != null) {
			((TextView) infoView.findViewById(R.id.info_title)).setText(infoTitle);
			((TextView) infoView.findViewById(R.id.info_artist)).setText(infoArtist);
			((TextView) infoView.findViewById(R.id.info_album)).setText(infoAlbum);
			((TextView) infoView.findViewById(R.id.info_genre)).setText(infoGenre);
			((TextView) infoView.findViewById(R.id.info_comment)).setText(infoComment);
			((TextView) infoView.findViewById(R.id.info_url)).setText(infoUrl);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 2 is the info dialog. Its view is inflated and filled with the current texts at
		// creation, and the field is kept so updateInfoDialog can refresh it later.
		if (id == 2) {
			infoView = getLayoutInflater().inflate(R.layout.track_info, null);
			updateInfoDialog();
			return new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(infoView)
					.setPositiveButton(android.R.string.ok, null).create();
		} else if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setIndeterminate(true);
			dialog.setMessage(getString(R.string.getting_track_info));
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * A playlist that is not on file yet is made from the track arrays, and saved.
	 */
	final class PlayerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// NOT_LOADED: an empty playlist with PLAYLIST_ID becomes current, then the manager is
			// asked to fill it from the four resource arrays and save it under PLAYLIST_FILE. The
			// EXPANDED branch below then fills the grid.
			if (Audioplayer_1623950107_c04249f1c7_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				Audioplayer_1623950107_c04249f1c7_PlaylistManager.setCurrentPlaylist(
						new Playlist.Builder(PLAYLIST_ID, getString(R.string.playlist_title)).build());
				Intent expand = new Intent(Audioplayer_1623950107_c04249f1c7_PlaylistManager.ACTION_EXPAND, null,
						context, Audioplayer_1623950107_c04249f1c7_PlaylistManager.class);
				expand.putExtra(Audioplayer_1623950107_c04249f1c7_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
				expand.putExtra(Audioplayer_1623950107_c04249f1c7_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
				expand.putExtra(Audioplayer_1623950107_c04249f1c7_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
				expand.putExtra(Audioplayer_1623950107_c04249f1c7_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
				expand.putExtra(Audioplayer_1623950107_c04249f1c7_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
				expand.putExtra(Audioplayer_1623950107_c04249f1c7_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
				startService(expand);
			} else if (Audioplayer_1623950107_c04249f1c7_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)
					|| Audioplayer_1623950107_c04249f1c7_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				// The adapter takes the current playlist's track list as it is and redraws every
				// row.
				adapter.items = Audioplayer_1623950107_c04249f1c7_PlaylistManager.getCurrentPlaylist().tracks;
				adapter.notifyDataSetChanged();
			} else {
				// Every cache broadcast only redraws, because rows read their status from the
				// cache each time they are bound.
				adapter.notifyDataSetChanged();
			}
		}
	}

	final class CacheConnection implements ServiceConnection {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The unchecked cast relies on the service returning a ServiceBinder, whose service
			// object is used through AudioCacheApi.
			cache = ((ServiceBinder<AudioCacheService>) binder).getService();
			// The cache file is chosen before the redraw, so rows show statuses from that map.
			cache.switchFile(CACHE_FILE);
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// With the field cleared, status text goes blank and download actions are ignored
			// until the service reconnects.
			cache = null;
		}
	}

	final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
		/**
		 * Empty until a playlist broadcast arrives.
		 */
		List<AudioItem> items = Collections.emptyList();

		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new TrackHolder(getLayoutInflater().inflate(R.layout.track_item, parent, false));
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position) {
			holder.bind(items.get(position));
		}

		@Override
		public int getItemCount() {
			return items.size();
		}
	}

	/**
	 * A tap plays the track; a long press opens its menu.
	 */
	final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		private AudioItem item;

		TrackHolder(View view) {
			super(view);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		void bind(AudioItem item) {
			// The holder is reused across rows, so the track is replaced on every bind.
			this.item = item;
			((TextView) itemView.findViewById(R.id.track_title)).setText(item.title);
			((TextView) itemView.findViewById(R.id.track_status)).setText(
					(cache != null) ? cache.getCacheItem(item.url).status.name() : "");
		}

		@Override
		public void onClick(View view) {
			play(item);
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			// Remembers this row's track for onContextItemSelected, since the menu callback does
			// not identify the row.
			contextItem = item;
			getMenuInflater().inflate(R.menu.track, menu);
		}
	}
}
